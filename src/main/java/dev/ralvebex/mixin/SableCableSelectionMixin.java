/*
 * Changes two parts of DriveBy Sable's DashPanel cable bridge. The module list read by
 * collectChannels and tick gains an extra multi-input entry for each gear lever or steering wheel
 * input. pickModule is answered by the panel's own selection for Ultra panels and supported stock
 * panels. Other blocks keep the bridge's stock picking.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.ModuleIOInfo;
import moth.boxxed.panels.api.module.io.ModuleIOType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes the extra channels of gear levers and steering wheels to DriveBy
 * Sable's cable bridge, and picks modules on Ultra and supported stock panels.
 */
@Pseudo
@Mixin(targets = "edn.lakeopossmc.drivebysable.compat.dashpanels.DashPanelCableBridge", remap = false)
public abstract class SableCableSelectionMixin {
    /**
     * Built once at class init: ten named channels plus gear_1 through gear_12, 22 in all, in an
     * unmodifiable list.
     */
    @Unique private static final List<String> ultra$gearChannels = ultra$channels();

    @Unique private static List<String> ultra$channels() {
        var result = new ArrayList<>(List.of("gear", "reverse", "neutral", "selected_gear",
            "mode", "N", "L", "H", "R", "A"));
        for (int gear = 1; gear <= 12; gear++) result.add("gear_" + gear);
        return List.copyOf(result);
    }

    @Redirect(method = {"collectChannels", "tick"},
        at = @At(value = "INVOKE", target = "Lmoth/boxxed/panels/api/module/ModuleMap;filterIOModules()Ljava/util/List;"))
    private static List<ModuleIOInfo> ultra$dualInputs(ModuleMap modules) {
        // The same redirect serves collectChannels and tick, so both see the same expanded list.
        List<ModuleIOInfo> original = modules.filterIOModules();
        ArrayList<ModuleIOInfo> expanded = null;
        for (ModuleIOInfo info : original) {
            Module module = modules.normalGet(info.name());
            List<String> channels = module instanceof GearLeverModule ? ultra$gearChannels :
                module instanceof SteeringWheelModule ? List.of("left", "right", "button", "horn") : null;
            // Only INPUT entries of these two module kinds gain an entry; outputs and other
            // modules pass through untouched.
            if (channels == null || info.type() != ModuleIOType.INPUT) continue;
            // The copy is made lazily, so a panel with no lever or wheel gets the original list
            // back.
            if (expanded == null) expanded = new ArrayList<>(original);
            // The INPUT entry stays and a MULTI_INPUT entry with the same name is appended. For
            // example, one steering wheel input yields two entries, the second carrying left,
            // right, button and horn.
            expanded.add(new ModuleIOInfo(info.name(), ModuleIOType.MULTI_INPUT, channels));
        }
        return expanded == null ? original : expanded;
    }

    @Inject(method = "pickModule", at = @At("HEAD"), cancellable = true)
    private static void ultra$pick(Level level, BlockPos pos, Player player,
            CallbackInfoReturnable<String> cir) {
        // A null level or player leaves the original pickModule to run.
        if (level == null || player == null) return;
        if (level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel) {
            Module module = panel.select(player);
            // For an Ultra panel a value is always set, null when nothing is selected, so the
            // original never runs there.
            cir.setReturnValue(module == null ? null : module.getName());
        } else if (level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity stock
            && StockPanelSupport.supported(stock)) {
            Module module = StockPanelSupport.select(stock, player);
            cir.setReturnValue(module == null ? null : module.getName());
        }
    }
}
