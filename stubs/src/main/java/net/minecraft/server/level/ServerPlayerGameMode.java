// Stand-in for Minecraft's ServerPlayerGameMode: a server player's use and break actions on blocks and items.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    // A use click on a block: RightClickBlock, then (unless cancelled) the block's useItemOn, its useWithoutItem
    // when that passes to the default (main hand only), then the item's useOn. A sneaking player with an item skips the block,
    // unless the held items let sneaking bypass (NeoForge's doesSneakBypassUse, e.g. wrenches).
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        // Only cancellation is read here; the game also obeys the event's use-block and use-item
        // results and calls the item's onItemUseFirst before the block.
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.getBlockState(pos);
        boolean sneaking = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())
                && !(player.getMainHandItem().doesSneakBypassUse(level, pos, player) && player.getOffhandItem().doesSneakBypassUse(level, pos, player));
        if (!sneaking) {
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        // A player with instabuild keeps the count.
        int count = stack.getCount();
        // No item cooldown check here; the game passes while the item cools down.
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (player.getAbilities().instabuild) stack.setCount(count);
        return result;
    }

    // A use click in the air: the item's use, whose result stack replaces the held one.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        // The game posts RightClickItem and checks the cooldown before this; the stub does
        // neither.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack || result.getObject().isEmpty()) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    // A left click on a block: LeftClickBlock (START), then (unless cancelled) the block breaks at once.
    public boolean attackBlock(BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START));
        return !event.isCanceled() && destroyBlock(pos);
    }

    // Breaks the block (its onRemove runs); only a player without instabuild gets the drop.
    public boolean destroyBlock(BlockPos pos) {
        if (!player.mayBuild()) return false;
        return player.level().destroyBlock(pos, !player.getAbilities().instabuild);
    }
}
