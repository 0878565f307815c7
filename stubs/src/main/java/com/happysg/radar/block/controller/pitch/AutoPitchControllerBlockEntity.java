// Stand-in for Create Radar's AutoPitchControllerBlockEntity: a weapon endpoint whose firing control aims at the selected target.
package com.happysg.radar.block.controller.pitch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AutoPitchControllerBlockEntity extends BlockEntity {
    public static final BlockEntityType<AutoPitchControllerBlockEntity> TYPE = BlockEntityType.Builder.of(AutoPitchControllerBlockEntity::new).build(null);

    public static final class FiringControl {
        public int aimResets;

        public void resetAimForRetry() {
            aimResets++;
        }
    }

    public FiringControl firingControl;

    public AutoPitchControllerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public FiringControl getFiringControl() {
        if (firingControl == null) firingControl = new FiringControl();
        return firingControl;
    }
}
