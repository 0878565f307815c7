/*
 * Provides two wheel collision shapes centred on the same x and z, returning the big one only for
 * model 1 and the small one for every other model.
 */
package dev.ralvebex.module;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WheelModels {
    public static final VoxelShape SMALL = Block.box(0, 0, 0, 10, 10, 10);
    public static final VoxelShape BIG = Block.box(-2.502666192761078, 0, -2.502666192761078, 12.502666192761078, 10.018853917849276, 12.502666192761078);

    public static VoxelShape shape(int model) {
        return model == 1 ? BIG : SMALL;
    }

    private WheelModels() {}
}
