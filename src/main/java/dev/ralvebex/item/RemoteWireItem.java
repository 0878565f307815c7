/*
 * Keeps a two-step linking selection in the stack's custom data tag and acts on it over several
 * block clicks. In connection mode, the first click on a panel stores the source panel's graph id,
 * position and dimension, plus a chosen gear lever, signal lever or pedal if one is picked. A
 * later click on another panel toggles an invisible link through RemoteGraph, and a click on a
 * gearbox binds the stored control to it. Sneak-use switches to control-panel mode, where clicking
 * a panel flips its enabled flag in RemoteData. The radar and keyboard link handlers see every
 * block click first.
 */
package dev.ralvebex.item;

import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.gear.GearboxTarget;
import dev.ralvebex.gear.SignalGearLever;
import dev.ralvebex.i18n.UiText;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.network.DiskRadarLinks;
import dev.ralvebex.network.KeyboardComputerLinks;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.List;
import java.util.UUID;

import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class RemoteWireItem extends Item {
    /**
     * A stack size of one keeps each wire's selection tag on a single item.
     */
    public RemoteWireItem(Properties p) { super(p.stacksTo(1)); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A plain use in the air does nothing, and only a sneaking use switches mode. The server
        // changes the tag, while sidedSuccess lets the client swing the hand.
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide) mode(stack, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Each handler returns null when it does not handle the click, and any other result ends
        // processing. So radar and keyboard linking win over the mode switch and over panel
        // linking.
        InteractionResult rs = DiskRadarLinks.use(ctx);
        if (rs != null) return rs;
        InteractionResult ks = KeyboardComputerLinks.use(ctx);
        if (ks != null) return ks;
        Player player = ctx.getPlayer();
        if (player == null) return InteractionResult.PASS;
        // Sneak-clicking any block, panels included, only switches mode, so nothing is linked
        // while sneaking.
        if (player.isShiftKeyDown()) {
            if (!ctx.getLevel().isClientSide) mode(ctx.getItemInHand(), player);
            return InteractionResult.SUCCESS;
        }
        if (ctx.getLevel().getBlockEntity(ctx.getClickedPos()) instanceof GearboxTarget gb) {
            // The client just reports success. All state changes happen on the server.
            if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
            if (!player.mayBuild() || !SableSpace.near(ctx.getLevel().getBlockEntity(ctx.getClickedPos()), player)) return InteractionResult.FAIL;
            // copyTag returns a detached copy, so changes only last if the tag is written back
            // with set.
            CompoundTag tag = ctx.getItemInHand().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // A control picked up while linking panels can be carried on to the gearbox
            if (!tag.hasUUID("first") && tag.hasUUID("gearbox_source")) {
                tag.putUUID("first", tag.getUUID("gearbox_source"));
                if (tag.hasUUID("gearbox_gear")) tag.putUUID("gear_id", tag.getUUID("gearbox_gear"));
                if (tag.hasUUID("gearbox_pedal")) tag.putUUID("pedal_id", tag.getUUID("gearbox_pedal"));
                if (tag.contains("gearbox_signal")) tag.putString("signal_name", tag.getString("gearbox_signal"));
            }
            // An empty or different stored dimension also fails here, as does control mode or a
            // missing source id.
            if (tag.getBoolean("control_mode") || !tag.hasUUID("first") || !tag.getString("dimension").equals(level.dimension().location().toString())) return InteractionResult.FAIL;
            ModulesNetworkMember first = resolveFirst(level, tag);
            if (first == null) return InteractionResult.FAIL;
            // The first module of the source panel that matches a stored control is bound, and the
            // method returns. A module that matches more than one kind gets every matching
            // binding.
            for (var module : first.getModules().values()) {
                boolean linked = false;
                if (tag.hasUUID("gear_id") && module instanceof GearLeverModule g && g.id().equals(tag.getUUID("gear_id"))) { gb.bindLever(g); linked = true; }
                // A signal lever is identified by its map key, and the identity check makes sure
                // the entry under that key is this same module.
                if (tag.contains("signal_name") && SignalGearLever.supported(module) && first.getModules().get(tag.getString("signal_name")) == module) { gb.bindSignalLever(module); linked = true; }
                if (tag.hasUUID("pedal_id") && module instanceof MachineModule pedal && (pedal.kind.pedal() || pedal instanceof TrackControlLeverModule) && pedal.id().equals(tag.getUUID("pedal_id"))) { gb.bindPedal(pedal); linked = true; }
                if (linked) {
                    // Clearing the selection after a bind means the next click starts a new
                    // selection.
                    clearSelection(tag); ctx.getItemInHand().set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_second"), true);
                    return InteractionResult.SUCCESS;
                }
            }
            // Nothing matched, and the tag is not saved, so the keys copied over above are dropped
            // and the stored selection stays unchanged.
            return InteractionResult.FAIL;
        }
        if (ctx.getLevel().getBlockEntity(ctx.getClickedPos()) instanceof ModulesNetworkMember panel && endpoint(panel)) {
            if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
            if (!player.mayBuild() || !SableSpace.near(panel, player)) return InteractionResult.FAIL;
            // The clicked panel is registered first so that RemoteGraph.id can be read for it
            // below.
            RemoteGraph.register(panel);
            ItemStack stack = ctx.getItemInHand();
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // With no source yet in connection mode, a single control is picked from what the
            // player is aiming at. Ultra panels use the hit result, and stock panels go through
            // StockPanelSupport.
            if (!tag.getBoolean("control_mode") && !tag.hasUUID("first") && panel instanceof AbstractPanelBlockEntity picker) {
                var selected = panel instanceof UltraPanelBlockEntity ultra
                    ? ultra.select(player, new BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(), ctx.getClickedPos(), false))
                    : StockPanelSupport.select(picker, player);
                // Only gear levers, supported signal levers, pedals and track control levers
                // count. Any other selection falls through to plain panel selection.
                if (selected instanceof GearLeverModule || SignalGearLever.supported(selected) || selected instanceof MachineModule machine && (machine.kind.pedal() || machine instanceof TrackControlLeverModule)) {
                    clearSelection(tag);
                    // The module's owning block entity becomes the source, and it is registered so
                    // that it has a graph id.
                    AbstractPanelBlockEntity owner = selected.parentBlockEntity;
                    RemoteGraph.register(owner);
                    tag.putUUID("first", RemoteGraph.id(owner));
                    tag.putLong("first_pos", owner.getBlockPos().asLong());
                    tag.putString("dimension", level.dimension().location().toString());
                    if (selected instanceof GearLeverModule gear) tag.putUUID("gear_id", gear.id());
                    else if (SignalGearLever.supported(selected)) {
                        // A signal lever is stored by its map key, found by scanning for the entry
                        // that holds this very module.
                        for (var entry : owner.getModules().entrySet()) if (entry.getValue() == selected) { tag.putString("signal_name", entry.getKey()); break; }
                    } else tag.putUUID("pedal_id", ((MachineModule) selected).id());
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_first"), true);
                    return InteractionResult.SUCCESS;
                }
            }
            if (tag.getBoolean("control_mode")) {
                // A panel-link block that is not a panel block entity cannot act as a control
                // panel, so the player is told to use connection mode.
                if (!(panel instanceof AbstractPanelBlockEntity)) {
                    player.displayClientMessage(UiText.component("Для панели ссылок используйте режим соединения"), true);
                    return InteractionResult.FAIL;
                }
                RemoteData data = RemoteData.get(level);
                // The enabled flag is kept per panel id in level-wide RemoteData. A click reverses
                // the current value.
                boolean now = !data.enabled(RemoteGraph.id(panel));
                data.setEnabled(RemoteGraph.id(panel), now);
                player.displayClientMessage(UiText.component(now ? "Управляющая панель включена. Ключ — настройки; пустая рука — управление." : "Управляющая панель отключена"), true);
            } else if (!tag.hasUUID("first")) {
                // No source is stored yet, so the clicked panel becomes the source.
                clearSelection(tag);
                tag.putUUID("first", RemoteGraph.id(panel));
                tag.putLong("first_pos", panel.getBlockPos().asLong());
                tag.putString("dimension", level.dimension().location().toString());
                // Selection is refreshed first so that getSelectedModule below reads the control
                // under the player's aim. Only a gear lever gets an id recorded here.
                if (panel instanceof UltraPanelBlockEntity ultra) ultra.select(player);
                else if (panel instanceof AbstractPanelBlockEntity stock) StockPanelSupport.select(stock, player);
                if (panel instanceof AbstractPanelBlockEntity picker && picker.getModule(picker.getSelectedModule(player)) instanceof GearLeverModule gear) tag.putUUID("gear_id", gear.id());
                player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_first"), true);
            } else {
                // The source is only resolved when the stored dimension matches the player's
                // current one.
                ModulesNetworkMember first = tag.getString("dimension").equals(level.dimension().location().toString()) ? resolveFirst(level, tag) : null;
                if (!tag.getString("dimension").equals(level.dimension().location().toString()) || !endpoint(first)) {
                    player.displayClientMessage(UiText.component("Первая панель не загружена в этом измерении"), true);
                    return InteractionResult.FAIL;
                }
                // Clicking the source panel again cancels the selection and changes no links.
                if (first == panel) {
                    clearSelection(tag); player.displayClientMessage(UiText.component("Выбор первой панели отменён"), true);
                } else {
                    // toggle reports true when it created a link and false when it removed an
                    // existing one.
                    boolean created = RemoteGraph.toggle(first, panel);
                    clearSelection(tag);
                    // On an ultra panel, a control under the aim is stored as gearbox_* keys with
                    // this panel as the source, so a following gearbox click can bind it. The
                    // first key stays cleared, so a following panel click starts a new selection.
                    if (panel instanceof UltraPanelBlockEntity ultra) {
                        var selected = ultra.select(player, new BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(), ctx.getClickedPos(), false));
                        if (selected instanceof GearLeverModule gear) { tag.putUUID("gearbox_source", RemoteGraph.id(panel)); tag.putUUID("gearbox_gear", gear.id()); }
                        else if (selected instanceof MachineModule machine && (machine.kind.pedal() || machine instanceof TrackControlLeverModule)) { tag.putUUID("gearbox_source", RemoteGraph.id(panel)); tag.putUUID("gearbox_pedal", machine.id()); }
                        else if (SignalGearLever.supported(selected)) { for (var entry : panel.getModules().entrySet()) if (entry.getValue() == selected) { tag.putUUID("gearbox_source", RemoteGraph.id(panel)); tag.putString("gearbox_signal", entry.getKey()); break; } }
                        // Position and dimension are written again because clearSelection removed
                        // them, and the gearbox check compares the dimension.
                        if (tag.hasUUID("gearbox_source")) { tag.putLong("first_pos", panel.getBlockPos().asLong()); tag.putString("dimension", level.dimension().location().toString()); }
                    }
                    player.displayClientMessage(created ? Component.translatable("message.dashpanels_ultra.point_second") : UiText.component("Невидимый провод между панелями удалён"), true);
                }
            }
            // The tag is written back for every path through the panel branch that reaches this
            // point, including mode toggles and cancellations.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
    /**
     * The tag is edited in place on the stack. A missing flag reads as false, so the first switch
     * turns on control mode, and the selection is cleared so that a half-made link never carries
     * across modes.
     */
    private static void mode(ItemStack stack, Player player) { CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> { boolean next = !tag.getBoolean("control_mode"); tag.putBoolean("control_mode", next); clearSelection(tag); player.displayClientMessage(UiText.component(next ? "Провод: режим управляющей панели" : "Провод: режим соединения панелей"), true); }); }
    /**
     * Callers treat a null result as the source panel not being available.
     */
    private static ModulesNetworkMember resolveFirst(ServerLevel level, CompoundTag tag) {
        UUID id = tag.getUUID("first");
        // With a stored position the panel is resolved at that position, otherwise by id alone.
        return tag.contains("first_pos", Tag.TAG_LONG) ? RemoteGraph.resolve(level, id, BlockPos.of(tag.getLong("first_pos"))) : RemoteGraph.resolve(level, id);
    }
    private static boolean endpoint(ModulesNetworkMember panel) {
        // Accepts any panel block entity, or a block whose registry key is the panel-link block.
        // Null gives false.
        return panel instanceof AbstractPanelBlockEntity || panel != null && BuiltInRegistries.BLOCK.getKey(panel.getBlockState().getBlock()).toString().equals("dashpanels:panel_link");
    }
    /**
     * radar_from and keyboard_from are cleared too, so finishing or switching here also cancels
     * any pending radar or keyboard selection on the same stack.
     */
    private static void clearSelection(CompoundTag tag) { for (String key : List.of("radar_from", "keyboard_from", "first", "first_pos", "dimension", "gear_id", "pedal_id", "signal_name", "gearbox_signal", "gearbox_source", "gearbox_gear", "gearbox_pedal")) tag.remove(key); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Reads a copy of the tag and always shows the current mode.
        tooltip.add(UiText.component(tag.getBoolean("control_mode") ? "Режим: управляющая панель" : "Режим: соединение панелей"));
        // The pending hint appears only while a source id is stored. Leftover gearbox_* keys alone
        // show no hint.
        if (tag.hasUUID("first")) tooltip.add(Component.translatable("message.dashpanels_ultra.point_first"));
    }
}
