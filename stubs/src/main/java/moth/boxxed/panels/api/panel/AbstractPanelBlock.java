// Stand-in for Dash Panels' AbstractPanelBlock: the block of a stock panel, passing use clicks to its block entity.
package moth.boxxed.panels.api.panel;

import moth.boxxed.panels.api.network.ModulesNetworkMemberBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public abstract class AbstractPanelBlock extends ModulesNetworkMemberBlock {
    /** Which neighbours a panel surface joins: none, left, right or both. */
    public enum Shape { SINGLE, LEFT, RIGHT, CENTER }

    public AbstractPanelBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (world, pos, blockState, entity) -> {
            if (entity instanceof AbstractPanelBlockEntity panel) panel.tick(world, pos, blockState);
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel
                ? panel.onItemUse(stack, state, level, pos, player, hit) : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel ? panel.onUse(state, level, pos, player, hit) : InteractionResult.PASS;
    }
}
