/*
 * Extends every panel block entity with a per-module quarter-turn map keyed by module name, and
 * hooks the panel's lifecycle so that map is saved, loaded and kept in step with module removal
 * and renaming. On supported panels, using the panel selects it for the player, and placing a
 * registered module item is routed to the support placement code instead of the stock one.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.panel.StockMounts;
import dev.ralvebex.panel.StockPanelSupport;

import java.util.HashMap;
import java.util.Map;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractPanelBlockEntity.class, remap = false)
public abstract class StockPanelMixin implements StockMounts {
    /**
     * Values are quarter turns in the range 0 to 3; keys must match the panel's module names,
     * which the hooks below keep true.
     */
    @Unique private final Map<String, Integer> ultra$stockTurns = new HashMap<>();

    @Override public Map<String, Integer> ultra$turns() { return ultra$stockTurns; }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void ultra$save(CompoundTag tag, HolderLookup.Provider regs, CallbackInfo ci) {
        // Unsupported panels write no turns tag at all.
        if (!StockPanelSupport.supported((AbstractPanelBlockEntity) (Object) this)) return;
        CompoundTag turns = new CompoundTag();
        ultra$stockTurns.forEach(turns::putInt);
        tag.put("ultra_turns", turns);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void ultra$load(CompoundTag tag, HolderLookup.Provider regs, CallbackInfo ci) {
        // Cleared first so turns from earlier state never survive a reload; a missing tag reads as
        // an empty compound, leaving the map empty.
        ultra$stockTurns.clear();
        CompoundTag turns = tag.getCompound("ultra_turns");
        // Masking with 3 keeps only the quarter-turn count, so a stored 5 loads as 1 and a stored
        // 4 as 0.
        for (String key : turns.getAllKeys()) ultra$stockTurns.put(key, turns.getInt(key) & 3);
    }

    @Inject(method = "onItemUse", at = @At("HEAD"), cancellable = true)
    private void ultra$place(ItemStack stack, BlockState state, Level level, BlockPos pos,
                             Player player, BlockHitResult hit,
                             CallbackInfoReturnable<ItemInteractionResult> cir) {
        AbstractPanelBlockEntity be = (AbstractPanelBlockEntity) (Object) this;
        if (!StockPanelSupport.supported(be)) return;
        // Selection happens for any held item, before the item is checked, so even a non-module
        // use marks this panel for the player.
        StockPanelSupport.select(be, player);
        if (ModuleType.isRegisteredModule(stack.getItem())) {
            // Placement runs only on the server, but both sides return SUCCESS so the stock
            // item-use handling is skipped everywhere for module items.
            if (!level.isClientSide) StockPanelSupport.place(be, stack, player);
            cir.setReturnValue(ItemInteractionResult.SUCCESS);
        }
    }

    /**
     * Not cancellable: the stock use logic still runs after the panel is selected.
     */
    @Inject(method = "onUse", at = @At("HEAD"))
    private void ultra$select(BlockState state, Level level, BlockPos pos,
                              Player player, BlockHitResult hit,
                              CallbackInfoReturnable<InteractionResult> cir) {
        AbstractPanelBlockEntity be = (AbstractPanelBlockEntity) (Object) this;
        if (StockPanelSupport.supported(be)) StockPanelSupport.select(be, player);
    }

    @Inject(method = "clearModules", at = @At("TAIL"))
    private void ultra$clear(CallbackInfo ci) { ultra$stockTurns.clear(); }
    @Inject(method = "removeModule", at = @At("RETURN"))
    private void ultra$remove(String name, CallbackInfoReturnable<moth.boxxed.panels.api.module.Module> cir) { ultra$stockTurns.remove(name); }
    /**
     * Runs at HEAD so the turn moves to the new name before the stock rename; a module with no
     * stored turn gains none.
     */
    @Inject(method = "renameModule", at = @At("HEAD"))
    private void ultra$rename(String oldName, String newName, CallbackInfo ci) {
        Integer turn = ultra$stockTurns.remove(oldName);
        if (turn != null) ultra$stockTurns.put(newName, turn);
    }
}
