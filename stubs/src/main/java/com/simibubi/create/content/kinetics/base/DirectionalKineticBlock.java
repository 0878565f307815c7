// Stand-in for Create's DirectionalKineticBlock: a kinetic block facing one of six directions.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Without getStateForPlacement, placed blocks keep NORTH; Create's version faces them from the
 * placer.
 */
public abstract class DirectionalKineticBlock extends KineticBlock {
    public static final Property<Direction> FACING = BlockStateProperties.FACING;

    protected DirectionalKineticBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
