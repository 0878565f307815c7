/*
 * A Create directional kinetic block whose only shafts run along the axis of its FACING property,
 * tied to the GearboxBlockEntity type registered in CreateGearbox. Using it with an empty hand on
 * the server hands the block entity at that position and the player to GearboxNetworking to open
 * the settings.
 */
package dev.ralvebex.compat.create;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ralvebex.gear.GearboxNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The gearbox block: a Create kinetic block turning about its FACING axis. Using it opens the settings. */
public final class GearboxBlock extends DirectionalKineticBlock implements IBE<GearboxBlockEntity> {
    public GearboxBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec rebuilds the block through its properties constructor, as block codecs
        // require.
        return simpleCodec(GearboxBlock::new);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Opposite facings share an axis, so a gearbox facing up and one facing down both turn
        // about Y.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the two faces on that axis accept a shaft: facing north gives Z, so the north and
        // south faces connect and the other four do not.
        return face.getAxis() == getRotationAxis(state);
    }

    @Override
    public Class<GearboxBlockEntity> getBlockEntityClass() {
        return GearboxBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GearboxBlockEntity> getBlockEntityType() {
        return CreateGearbox.ENTITY.get();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server side opens the screen, passing whatever block entity is at pos;
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
        if (player instanceof ServerPlayer server) GearboxNetworking.open(level.getBlockEntity(pos), server);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
