/*
 * Installs and removes a speaker on panel monitor modules. Using the item directly on a block only
 * prints a hint. The real handling is in interact, which takes a right-click-block event: holding
 * the speaker installs one, and sneaking with a wrench removes one. Either path first selects the
 * clicked module on the panel. Server-side players with build rights near the panel then change
 * the monitor's speaker flag and the item count, and every handled click cancels the event.
 */
package dev.ralvebex.item;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.SpeakerGeometry;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ComputerSpeakerItem extends Item {
    public ComputerSpeakerItem(Properties properties) {super(properties);}

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player)
            player.displayClientMessage(Component.translatable("speaker.dashpanels_ultra.computer_required"), true);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    /**
     * Returns true only when the click was handled and the event cancelled; false leaves the click
     * to other handlers. Off-hand clicks are ignored.
     */
    public static boolean interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return false;
        var stack = event.getItemStack();
        boolean installing = stack.is(DashPanelsUltra.SPEAKER.get());
        boolean removing = event.getEntity().isShiftKeyDown() && stack.is(PanelTags.Items.WRENCH);
        if (!installing && !removing) return false;
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof AbstractPanelBlockEntity panel)) return false;
        // Ultra panels pick the module under the hit vector, while stock panels use their own
        // per-player selection.
        var selected = panel instanceof UltraPanelBlockEntity ultra
                ? ultra.select(event.getEntity(), event.getHitVec())
                : StockPanelSupport.select(panel, event.getEntity());
        if (selected instanceof MonitorModule monitor) {
            if (removing) {
                // A wrench used on a monitor without a speaker stays unhandled.
                if (!monitor.hasSpeaker()) return false;
                var matrix = panel instanceof UltraPanelBlockEntity ultra ? ultra.moduleMatrix(monitor) : StockPanelSupport.matrix(panel, monitor);
                // Converts the hit into module-local space by subtracting the block's lower corner
                // and applying the inverted module matrix, so the speaker bounds can be tested in
                // the module's own coordinates.
                var point = matrix.invert().transformPosition(event.getHitVec().getLocation().subtract(Vec3.atLowerCornerOf(panel.getBlockPos())).toVector3f());
                var attachment = monitor instanceof DiskComputerModule ? SpeakerGeometry.DISK : SpeakerGeometry.FLAT;
                // The 1e-4 inflation lets clicks exactly on a face of the bounds count as inside.
                if (!attachment.bounds().inflate(1e-4).contains(new Vec3(point))) return false;
            }
            // State changes only on the server; on the client this block is skipped, but the event
            // is still cancelled below, so both sides treat the click as handled.
            if (event.getEntity() instanceof ServerPlayer player
                    && player.mayBuild() && SableSpace.near(panel, player)) {
                if (installing && monitor.hasSpeaker()) {
                    player.displayClientMessage(Component.translatable("speaker.dashpanels_ultra.already"), true);
                } else if (installing) {
                    monitor.speaker(true);
                    // Creative players keep the item when installing and get nothing back when
                    // removing.
                    if (!player.getAbilities().instabuild) stack.shrink(1);
                    player.displayClientMessage(Component.translatable("speaker.dashpanels_ultra.installed"), true);
                } else {
                    monitor.speaker(false);
                    if (!player.getAbilities().instabuild) {
                        ItemStack item = new ItemStack(DashPanelsUltra.SPEAKER.get());
                        // If the inventory is full, the speaker is dropped at the player instead.
                        if (!player.getInventory().add(item)) player.drop(item, false);
                    }
                    player.displayClientMessage(Component.translatable("speaker.dashpanels_ultra.removed"), true);
                }
                // Sends the changed held stack and inventory to the client.
                player.containerMenu.broadcastChanges();
            }
        } else {
            // A wrench on a non-monitor module stays unhandled, while a speaker click gets the
            // computer_required hint and is consumed.
            if (!installing) return false;
            if (event.getEntity() instanceof ServerPlayer player)
                player.displayClientMessage(Component.translatable("speaker.dashpanels_ultra.computer_required"), true);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        return true;
    }
}
