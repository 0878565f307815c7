// Stand-in for Minecraft's MultiPlayerGameMode: the client's use and attack on blocks, acted out on the client and then, as the packet would, by the server player with the same UUID.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The client's prediction first (RightClickBlock, the block, the item), then the server's use with the same hit. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = performUseItemOn(player, hand, hit);
        ServerPlayer server = serverPlayer(player);
        // Minecraft sends a packet instead, but here the server's use runs at once, and only when
        // an in-process server has a player with the same UUID.
        if (server != null) server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit);
        return result;
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        // Skips the spectator, world-border and cooldown checks and the creative stack restore
        // that Minecraft's version makes.
        if (!player.isShiftKeyDown() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                || player.getMainHandItem().doesSneakBypassUse(minecraft.level, hit.getBlockPos(), player)
                && player.getOffhandItem().doesSneakBypassUse(minecraft.level, hit.getBlockPos(), player)) {
            ItemInteractionResult used = state.useItemOn(stack, minecraft.level, player, hand, hit);
            if (used.consumesAction()) return used.result();
            if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(minecraft.level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** A left click on a block: the server player's attack (LeftClickBlock, then the break). */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        ServerPlayer server = serverPlayer(minecraft.player);
        // Only the server player's attack runs here, with none of Minecraft's client-side break
        // progress or packets, and without an in-process server it is false.
        return server != null && server.gameMode.attackBlock(pos, face);
    }

    private static ServerPlayer serverPlayer(LocalPlayer player) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null || player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
    }
}
