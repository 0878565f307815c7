/*
 * Routes main-hand right-clicks by a server player on panel blocks to a module action or to panel
 * control. Shift with an empty hand opens a disk computer picked under the cursor; an empty hand
 * without shift selects a module, then opens a keyboard, uses a monitor or starts gear control.
 * Otherwise, if the panel is enabled for remote access and the hand is empty without shift,
 * control of the whole panel starts. Each handled case cancels the event with SUCCESS so normal
 * block use is skipped.
 */
package dev.ralvebex.control;

import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ControllerInteraction {
    private ControllerInteraction() { }

    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel().getBlockEntity(event.getPos()) instanceof AbstractPanelBlockEntity panel)) return;
        // Registers the panel on every qualifying click, before any branch can return.
        RemoteGraph.register(panel);
        if (player.getMainHandItem().isEmpty() && player.isShiftKeyDown()) {
            // The ultra panel picks by hit position, stock panels through the support helper.
            Module selected = panel instanceof UltraPanelBlockEntity ultra ? ultra.select(player, event.getHitVec()) : StockPanelSupport.select(panel, player);
            if (selected instanceof DiskComputerModule computer) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                computer.onUse(player.level(), player);
                return;
            }
        }
        if (player.getMainHandItem().isEmpty() && !player.isShiftKeyDown()) {
            // Called for its effect on the player's selection, which is read back through
            // getSelectedModule below.
            if (panel instanceof UltraPanelBlockEntity ultra) ultra.select(player);
            else {
                StockPanelSupport.select(panel, player);
            }
            if (panel.getModule(panel.getSelectedModule(player)) instanceof KeyboardModule keyboard) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                // Stops any running control session for the player before the keyboard opens.
                ControlServer.stop(player);
                keyboard.open(player);
                return;
            }
            if (panel.getModule(panel.getSelectedModule(player)) instanceof MonitorModule monitor) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                monitor.onUse(player.level(), player);
                return;
            }
            if (panel.getModule(panel.getSelectedModule(player)) instanceof GearLeverModule lever) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                ControlServer.startGear(lever, player);
                return;
            }
        }
        // Shift-clicks that missed a disk computer also reach here and return at the next check.
        if (!RemoteData.get(player.serverLevel()).enabled(RemoteGraph.id(panel))) return;
        if (!player.getMainHandItem().isEmpty() || player.isShiftKeyDown()) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        ControlServer.start(panel, player);
    }
}
