// Stand-in for Minecraft's RedStoneWireBlock: a wire whose POWER (set by whoever places it) is its signal; no propagation.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RedStoneWireBlock extends Block {
    public static final MapCodec<RedStoneWireBlock> CODEC = simpleCodec(RedStoneWireBlock::new);
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
    private static final VoxelShape SHAPE = box(0, 0, 0, 16, 1, 16);

    public RedStoneWireBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<RedStoneWireBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(POWER); }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    /**
     * This stub always returns true, while the game's wire returns false while it works out its
     * own power.
     */
    @Override protected boolean isSignalSource(BlockState state) { return true; }

    // The wire powers the blocks beside and below it, not the one above (direction points from the reader to the wire).
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Here every side neighbour gets POWER, while the game's wire gives a side neighbour power
        // only when it connects toward that side.
        return direction == Direction.DOWN ? 0 : state.getValue(POWER);
    }

    @Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }
}
