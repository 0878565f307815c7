// Stand-in for Catnip's CachedBuffers: hands out a fresh buffer for a partial model turned to a facing.
package net.createmod.catnip.render;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState state, Direction facing) {
        // The state and facing are ignored here, while Catnip's partialFacing turns the model
        // toward the facing.
        return new SuperByteBuffer(partial);
    }
}
