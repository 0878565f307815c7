/*
 * Handles the two-click link from a keyboard module to a computer it will type into. The pending
 * keyboard_from tag is kept in the held item's custom data, and the finished target is stored on
 * the keyboard through computerTarget. The first click on a keyboard records its panel id,
 * keyboard id and dimension. The second click resolves that keyboard, builds a target tag from the
 * clicked monitor or else from the ComputerCraft compat for the clicked block, and clears the
 * pending tag. Shift-clicking a keyboard clears its target, and shift-clicking elsewhere cancels a
 * pending link.
 */
package dev.ralvebex.network;

import dev.ralvebex.compat.cc.KeyboardComputerInput;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MonitorModule;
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

public final class KeyboardComputerLinks {
    public static InteractionResult use(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return null;
        Level level = context.getLevel();
        BlockEntity entity = level.getBlockEntity(context.getClickedPos());
        ItemStack stack = context.getItemInHand();
        // A copy: changes reach the item only through stack.set.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        Module selected = null;
        if (entity instanceof AbstractPanelBlockEntity panel) selected = panel instanceof UltraPanelBlockEntity ultra ? ultra.select(player, new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false)) : StockPanelSupport.select(panel, player);

        // Shift handling runs before any linking, so a shift-click never starts or finishes a
        // link.
        if (context.getPlayer().isShiftKeyDown()) {
            if (selected instanceof KeyboardModule keyboard) {
                if (!level.isClientSide && player.mayBuild() && SableSpace.near(entity, player)) {
                    // The empty tag has no panel id, so DiskKeyboardInput.target resolves nothing
                    // for this keyboard afterwards.
                    keyboard.computerTarget(new CompoundTag()); data.remove("keyboard_from"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                    player.displayClientMessage(Component.translatable("message.dashpanels_ultra.keyboard_unlinked"), true);
                }
                return InteractionResult.SUCCESS;
            }
            if (data.contains("keyboard_from")) { if (!level.isClientSide) { data.remove("keyboard_from"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data)); } return InteractionResult.SUCCESS; }
            // Shift with no keyboard selected and nothing pending returns null.
            return null;
        }

        if (selected instanceof KeyboardModule keyboard) {
            if (!level.isClientSide && player.mayBuild() && SableSpace.near(entity, player)) {
                // Registers the keyboard's panel in RemoteGraph so the id stored next can be
                // resolved on the second click.
                RemoteGraph.register(keyboard.parentBlockEntity);
                CompoundTag from = new CompoundTag(); from.putUUID("panel", RemoteGraph.id(keyboard.parentBlockEntity)); from.putUUID("keyboard", keyboard.id()); from.putString("dimension", level.dimension().location().toString());
                data.put("keyboard_from", from); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_first"), true);
            }
            return InteractionResult.SUCCESS;
        }
        if (!data.contains("keyboard_from")) return null;
        // The client answers SUCCESS at once; the checks and the link run on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || entity == null || !player.mayBuild() || !SableSpace.near(entity, player)) return InteractionResult.FAIL;
        CompoundTag from = data.getCompound("keyboard_from");
        // Failures from here on return before keyboard_from is removed, so the pending link stays
        // on the item.
        if (!from.hasUUID("panel") || !from.hasUUID("keyboard") || !server.dimension().location().toString().equals(from.getString("dimension"))) return InteractionResult.FAIL;
        ModulesNetworkMember member = RemoteGraph.resolve(server, from.getUUID("panel"));
        KeyboardModule targetKeyboard = null;
        // targetKeyboard stays null if the panel no longer resolves or no longer holds a keyboard
        // with the stored id.
        if (member != null) for (Module module : member.getModules().values()) if (module instanceof KeyboardModule keyboard && keyboard.id().equals(from.getUUID("keyboard"))) { targetKeyboard = keyboard; break; }
        // 4096 is squared, so the keyboard's panel and the clicked block must be within 64 blocks:
        // 50 blocks (2500) links, 65 blocks (4225) fails.
        if (targetKeyboard == null || SableSpace.worldCenter(targetKeyboard.parentBlockEntity).distanceToSqr(SableSpace.worldCenter(entity)) > 4096) return InteractionResult.FAIL;
        CompoundTag target = new CompoundTag();
        if (selected instanceof MonitorModule monitor) {
            // A DiskComputerModule links with or without ComputerCraft; any other monitor needs
            // it.
            if (!(monitor instanceof DiskComputerModule) && !MonitorModule.hasComputerCraft()) return InteractionResult.FAIL;
            // Writes the keys DiskKeyboardInput.target reads: dimension, panel and monitor. The
            // panel is registered first, as register may give it a new id.
            RemoteGraph.register(monitor.parentBlockEntity);
            // Alongside those keys, pos holds the monitor panel's position.
            target.putString("dimension", server.dimension().location().toString()); target.putUUID("panel", RemoteGraph.id(monitor.parentBlockEntity)); target.putUUID("monitor", monitor.id()); target.putLong("pos", monitor.getParentPos().asLong());
        } else {
            // Any clicked block without a selected monitor goes to the ComputerCraft compat, which
            // must allow this player and then supplies the whole target tag.
            if (!MonitorModule.hasComputerCraft() || !KeyboardComputerInput.canUse(entity, player)) return InteractionResult.FAIL;
            target = KeyboardComputerInput.targetData(entity);
        }
        // The target is kept on the keyboard module, so the link stays after the item's pending
        // tag is removed.
        targetKeyboard.computerTarget(target); data.remove("keyboard_from"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_second"), true);
        return InteractionResult.SUCCESS;
    }

    private KeyboardComputerLinks() {}
}
