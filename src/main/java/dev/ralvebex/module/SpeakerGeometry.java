/*
 * Two speaker boxes in pixel units; FLAT, which the monitor's shape uses, is DISK moved 1 lower on
 * x, 11 on y and 4 on z.
 */
package dev.ralvebex.module;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SpeakerGeometry {
    public static final VoxelShape DISK = Block.box(1.593437, 13.21731660, 4.5,
            10.406563, 14.52387950, 9.5);

    public static final VoxelShape FLAT = Block.box(.593437, 2.21731660, .5,
            9.406563, 3.52387950, 5.5);

    private SpeakerGeometry() {}
}
