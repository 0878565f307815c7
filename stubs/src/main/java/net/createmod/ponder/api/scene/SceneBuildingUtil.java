// Stand-in for Ponder's SceneBuildingUtil: helpers a storyboard uses to pick scene positions.
package net.createmod.ponder.api.scene;

import java.util.Set;

import net.minecraft.core.BlockPos;

public final class SceneBuildingUtil {
    public static final class Select {
        public Selection position(BlockPos pos) {
            return new Selection(Set.of(pos));
        }
    }

    public Select select() {
        return new Select();
    }
}
