// Stand-in for Minecraft's Containers: dropping a container's contents (onto the level's drop list).
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() { }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        // Every slot, empty ones too, goes to the drop list; the game spawns item entities only
        // for non-empty stacks.
        for (int i = 0; i < container.getContainerSize(); i++) level.drop(container.getItem(i).copy());
    }
}
