/*
 * Routes right- and left-click block events for the mod's tools. A wrench held without sneaking on
 * a panel module either cycles a pedal's mode or opens the module's control screen. The three
 * linking tools have the event cancelled, and their useOn is called directly with the event's hit
 * result. Left clicks with those tools are cancelled outright.
 */
package dev.ralvebex.item;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.compat.cc.KeyboardComputerInput;
import dev.ralvebex.control.ControlServer;
import dev.ralvebex.gear.GearboxTarget;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelItems;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ToolInteractions {
    private ToolInteractions() { }

    public static void use(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks are handled; off-hand events fall through untouched.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // The speaker item gets the first chance, and if it takes the click nothing below runs.
        if (ComputerSpeakerItem.interact(event)) return;
        var stack = event.getItemStack();
        if (stack.is(PanelTags.Items.WRENCH) && !event.getEntity().isShiftKeyDown() && event.getLevel().getBlockEntity(event.getPos()) instanceof AbstractPanelBlockEntity surface) {
            var selected = surface instanceof UltraPanelBlockEntity ultra ? ultra.select(event.getEntity(), event.getHitVec()) : StockPanelSupport.select(surface, event.getEntity());
            // Only pedal machine modules respond, and only to wrench-tagged items other than the
            // panels' own wrench. That wrench falls through to opening the module instead.
            if (selected instanceof MachineModule pedal && (pedal.kind.pedal() && !stack.is(PanelItems.WRENCH.get()))) {
                event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
                // The event is cancelled on both sides, but the mode changes only on the server
                // and only for players allowed to build. Brake and clutch modes also send a help
                // line to chat.
                if (!event.getLevel().isClientSide && event.getEntity().mayBuild()) {
                    pedal.cyclePedalMode(); event.getEntity().displayClientMessage(pedal.pedalMode().label(), true);
                    if (pedal.pedalMode() == PedalMode.BRAKE) event.getEntity().displayClientMessage(Component.translatable("pedal.dashpanels_ultra.reverse_help"), false);
                    if (pedal.pedalMode() == PedalMode.CLUTCH) event.getEntity().displayClientMessage(Component.translatable("pedal.dashpanels_ultra.clutch_help"), false);
                }
                return;
            }
            if (selected != null) {
                event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
                // Opening also requires the player to be near the panel as judged by SableSpace.
                if (event.getEntity() instanceof ServerPlayer player && player.mayBuild() && SableSpace.near(surface, player)) ControlServer.openModule(selected, player);
                return;
            }
        }
        if (!stack.is(DashPanelsUltra.REMOTE_WIRE.get()) && !stack.is(DashPanelsUltra.MODULE_LINKER.get()) && !stack.is(DashPanelsUltra.SIGNAL_WIRE.get())) return;
        var be = event.getLevel().getBlockEntity(event.getPos());
        // computer holds for a remote wire on a block that KeyboardComputerInput accepts, and only
        // when ComputerCraft is present. radar holds for a remote wire with a pending radar_from
        // link.
        var computer=stack.is(DashPanelsUltra.REMOTE_WIRE.get())&&MonitorModule.hasComputerCraft()&&be!=null&&KeyboardComputerInput.target(be);
        var radar=stack.is(DashPanelsUltra.REMOTE_WIRE.get())&&stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().contains("radar_from");
        // Signal wires act on any block. The other two tools need a panel, a gearbox target, or
        // one of the computer and radar cases above.
        if (!stack.is(DashPanelsUltra.SIGNAL_WIRE.get()) && !radar && !computer && !(be instanceof AbstractPanelBlockEntity) && !(be instanceof GearboxTarget)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // useOn runs only for server players; the cancelled client side just reports SUCCESS.
        if (event.getEntity() instanceof ServerPlayer player) stack.getItem().useOn(new UseOnContext(player, event.getHand(), event.getHitVec()));
    }

    /**
     * Cancelled so that a left click with any of the linking tools has no effect on the block.
     */
    public static void attack(PlayerInteractEvent.LeftClickBlock event) {
        var stack = event.getItemStack();
        if (stack.is(DashPanelsUltra.MODULE_LINKER.get()) || stack.is(DashPanelsUltra.REMOTE_WIRE.get()) || stack.is(DashPanelsUltra.SIGNAL_WIRE.get())) event.setCanceled(true);
    }
}
