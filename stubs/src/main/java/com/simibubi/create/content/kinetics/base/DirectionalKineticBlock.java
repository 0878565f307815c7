// Stand-in for Create's DirectionalKineticBlock: a kinetic block facing one of six directions, turning about that direction's axis.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.List;

public abstract class DirectionalKineticBlock extends KineticBlock {
    public static final Property<Direction> FACING = new Property<>("facing", Direction.class) {
        @Override
        public List<Direction> getPossibleValues() {
            return List.of(Direction.values());
        }
    };

    protected DirectionalKineticBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }
}
