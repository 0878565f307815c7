/*
 * Handles the two-click link between a disk computer in radar mode and a radar block, driven by a
 * pending radar_from tag kept in the held item's custom data. A first click on a radar-mode
 * computer records its panel id, monitor id and dimension. A second click on a radar controller
 * resolves that computer again and calls linkRadar with the clicked position. Shift-clicking a
 * radar computer unlinks it, and shift-clicking anywhere else cancels a pending link. The method
 * returns null for clicks it leaves alone, including every click while a keyboard link is pending.
 */
package dev.ralvebex.network;

import dev.ralvebex.compat.CreateRadarComputer;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public final class DiskRadarLinks {
    public static InteractionResult use(UseOnContext context) {
        Player player = context.getPlayer(); if (player == null) return null;
        // copyTag gives a working copy, so every change below is written back with stack.set;
        // editing data alone leaves the item as it was.
        ItemStack stack = context.getItemInHand(); CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (data.contains("keyboard_from")) return null;
        Level level = context.getLevel(); BlockEntity entity = level.getBlockEntity(context.getClickedPos());
        // Ultra panels pick the module from the exact hit point; other panels pick it from the
        // player alone.
        Module selected = null; if (entity instanceof AbstractPanelBlockEntity panel) selected = panel instanceof UltraPanelBlockEntity ultra ? ultra.select(player, new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false)) : StockPanelSupport.select(panel, player);
        if (player.isShiftKeyDown() && selected instanceof DiskComputerModule computer && computer.mode() == DiskComputerModule.Mode.RADAR) {
            // World and item changes run only on the server and only for a player who may build
            // and is near; the client returns SUCCESS as well.
            if (!level.isClientSide && player.mayBuild() && SableSpace.near(entity, player)) { computer.unlinkRadar(); data.remove("radar_from"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data)); }
            return InteractionResult.SUCCESS;
        }
        // Shift with a pending link and no radar computer selected just drops radar_from.
        if (player.isShiftKeyDown() && data.contains("radar_from")) { if (!level.isClientSide) { data.remove("radar_from"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data)); } return InteractionResult.SUCCESS; }
        if (selected instanceof DiskComputerModule computer && computer.mode() == DiskComputerModule.Mode.RADAR && !player.isShiftKeyDown()) {
            if (!level.isClientSide && player.mayBuild() && SableSpace.near(entity, player)) {
                if (!DiskComputerModule.hasRadar()) player.displayClientMessage(Component.translatable("screen.dashpanels_ultra.install_radar"), true);
                else {
                    // The panel is registered with RemoteGraph before its id is stored, so the
                    // second click can resolve it by that id.
                    RemoteGraph.register(computer.parentBlockEntity);
                    CompoundTag from = new CompoundTag(); from.putUUID("panel", RemoteGraph.id(computer.parentBlockEntity)); from.putUUID("monitor", computer.id()); from.putString("dimension", level.dimension().location().toString());
                    data.put("radar_from", from); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data)); player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_first"), true);
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (!data.contains("radar_from")) return null;
        // The client answers SUCCESS at once; every check and the link itself happen on the
        // server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || entity == null || !player.mayBuild() || !SableSpace.near(entity, player) || !DiskComputerModule.hasRadar()) return InteractionResult.FAIL;
        if (!CreateRadarComputer.target(server, context.getClickedPos())) { player.displayClientMessage(Component.translatable("message.dashpanels_ultra.radar_controller_required"), true); return InteractionResult.FAIL; }
        CompoundTag from = data.getCompound("radar_from");
        // A tag with missing ids or from another dimension fails without clearing, so the item
        // keeps its pending link.
        if (!from.hasUUID("panel") || !from.hasUUID("monitor") || !server.dimension().location().toString().equals(from.getString("dimension"))) return InteractionResult.FAIL;
        ModulesNetworkMember member = RemoteGraph.resolve(server, from.getUUID("panel")); if (member == null) return InteractionResult.FAIL;
        for (Module module : member.getModules().values()) if (module instanceof DiskComputerModule target && target.id().equals(from.getUUID("monitor"))) {
            // 4096 is a squared distance, so the two world centres must be at most 64 blocks
            // apart: 60 blocks gives 3600 and passes, 70 gives 4900 and fails.
            if (SableSpace.worldCenter(target.parentBlockEntity).distanceToSqr(SableSpace.worldCenter(entity)) > 4096) return InteractionResult.FAIL;
            target.linkRadar(context.getClickedPos()); data.remove("radar_from"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data)); player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_second"), true); return InteractionResult.SUCCESS;
        }
        // Reached when the resolved panel no longer holds a disk computer with that monitor id.
        return InteractionResult.FAIL;
    }

    private DiskRadarLinks() {}
}
