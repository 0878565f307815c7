/*
 * Changes how a panel block entity hands out monitor modules. At the head of removeSelectedModule
 * the selected module is looked up and, if it is a MonitorModule, kept in a field. Two redirects
 * inside that method read the field: one builds the monitor's own item, the other drops that item
 * when the inventory cannot take it. The RETURN injection then clears the field. After
 * reconstructItems, slots holding a monitor's associated item get that monitor's item instead.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.module.MonitorModule;

import java.util.ArrayDeque;
import java.util.Iterator;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Monitors are handed back as their own module item rather than a plain stack,
 * and dropped at the player's feet when the inventory cannot take them. Rebuilt
 * panel contents get the same items.
 */
@Mixin(value = AbstractPanelBlockEntity.class, remap = false)
public abstract class MonitorItemsMixin {
    /**
     * Non-null only while a removeSelectedModule call that removes a monitor is running; null
     * makes both redirects behave as the stock code does.
     */
    @Unique private MonitorModule ultra$removedMonitor;

    @Inject(method = "removeSelectedModule", at = @At("HEAD"))
    private void ultra$remember(Player player, CallbackInfoReturnable<Boolean> done) {
        AbstractPanelBlockEntity panel = (AbstractPanelBlockEntity) (Object) this;
        String selected = panel.getSelectedModule(player);
        // A null selection or an unknown name gives a null module, which the instanceof test below
        // turns into a null field.
        Module module = selected == null ? null : panel.getModule(selected);
        ultra$removedMonitor = module instanceof MonitorModule monitor ? monitor : null;
    }

    @Redirect(method = "removeSelectedModule",
        at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/ItemLike;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack ultra$drop(ItemLike item) {
        // Replaces every ItemStack built from an ItemLike in removeSelectedModule; with a monitor
        // remembered, the stack comes from the monitor instead of the plain item.
        return ultra$removedMonitor == null ? new ItemStack(item) : ultra$removedMonitor.asItem();
    }

    @Redirect(method = "removeSelectedModule",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Inventory;add(ILnet/minecraft/world/item/ItemStack;)Z"))
    private boolean ultra$keepProgram(Inventory inventory, int slot, ItemStack stack) {
        // The stack is tried in the inventory first. Only a failed add of a non-empty monitor
        // stack becomes a drop, and true is returned so the caller treats the stack as handed
        // over.
        boolean added = inventory.add(slot, stack);
        if (!added && ultra$removedMonitor != null && !stack.isEmpty()) {
            inventory.player.drop(stack, false);
            return true;
        }
        return added;
    }

    @Inject(method = "removeSelectedModule", at = @At("RETURN"))
    private void ultra$clear(Player player, CallbackInfoReturnable<Boolean> done) {
        // Clearing on return keeps no monitor reference between calls.
        ultra$removedMonitor = null;
    }

    @Inject(method = "reconstructItems", at = @At("TAIL"))
    private void ultra$items(CallbackInfo done) {
        AbstractPanelBlockEntity panel = (AbstractPanelBlockEntity) (Object) this;
        // Monitors are matched in map iteration order: each slot, scanned from 0, takes the first
        // unplaced monitor whose type's associated item it holds. So two monitors of one type fill
        // the first two matching slots in turn.
        var monitors = new ArrayDeque<MonitorModule>();
        for (Module module : panel.getModules().values()) {
            if (module instanceof MonitorModule monitor) monitors.add(monitor);
        }
        if (monitors.isEmpty()) return;
        // The scan ends early once every monitor has been placed.
        for (int slot = 0; slot < panel.container.getContainerSize() && !monitors.isEmpty(); slot++) {
            ItemStack existing = panel.container.getItem(slot);
            Iterator<MonitorModule> iterator = monitors.iterator();
            while (iterator.hasNext()) {
                MonitorModule monitor = iterator.next();
                if (existing.is(monitor.type.associatedItem)) {
                    panel.container.setItem(slot, monitor.asItem());
                    // Removing the monitor stops it from claiming a second slot, and the break
                    // moves on to the next slot.
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
