// Stand-in for Ponder's PonderSceneRegistrationHelper: stores each storyboard added for a component.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.scene.PonderStoryBoard;

public final class PonderSceneRegistrationHelper<T> {
    public record Entry<T>(T component, String schematic, PonderStoryBoard storyBoard) {
    }

    public final List<Entry<T>> entries = new ArrayList<>();

    /**
     * Returns nothing here, and the storyboard is only stored; Ponder's helper returns a builder
     * for tagging the scene.
     */
    public void addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard) {
        entries.add(new Entry<>(component, schematicPath, storyBoard));
    }
}
