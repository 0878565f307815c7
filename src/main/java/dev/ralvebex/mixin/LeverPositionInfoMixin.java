/*
 * Changes two ModuleMap lookups. For string keys, get first tries the exact name; if that misses,
 * it splits the name at the lever-position separator and returns the module before it when that
 * module has multiple inputs or outputs. filterIOModules is rebuilt so modules reporting
 * lever-position channels are listed as multi-input with those channels. The rebuilt list replaces
 * the original only when at least one such module exists.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.network.LeverPositions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.module.io.IMultiOutput;
import moth.boxxed.panels.api.module.io.ModuleIOInfo;
import moth.boxxed.panels.api.module.io.ModuleIOType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves channel names of the form module + separator + position to their multi-IO source module,
 * and lists modules with lever positions as multi-input modules whose channels are those positions.
 */
@Mixin(value = ModuleMap.class, remap = false)
public abstract class LeverPositionInfoMixin {
    @Inject(method = "get(Ljava/lang/Object;)Lmoth/boxxed/panels/api/module/Module;",
        at = @At("HEAD"), cancellable = true)
    private void ultra$directLookup(Object key, CallbackInfoReturnable<moth.boxxed.panels.api.module.Module> cir) {
        // Non-string keys go to the original get.
        if (!(key instanceof String name)) return;
        ModuleMap self = (ModuleMap) (Object) this;
        // An exact match wins, so a module whose own name contains the separator still resolves to
        // itself.
        moth.boxxed.panels.api.module.Module direct = self.normalGet(name);
        if (direct != null) {
            cir.setReturnValue(direct);
            return;
        }
        // A negative result means the name has no separator, and the original get runs.
        int separator = LeverPositions.separator(name);
        if (separator < 0) return;
        moth.boxxed.panels.api.module.Module parent = self.normalGet(name.substring(0, separator));
        // If the parent is missing or has neither multi input nor multi output, nothing is set and
        // the original get decides.
        if (parent instanceof IMultiInput || parent instanceof IMultiOutput) {
            cir.setReturnValue(parent);
        }
    }

    @Inject(method = "filterIOModules", at = @At("HEAD"), cancellable = true)
    private void ultra$positions(CallbackInfoReturnable<List<ModuleIOInfo>> cir) {
        ModuleMap self = (ModuleMap) (Object) this;
        List<ModuleIOInfo> list = new ArrayList<>();
        // Records whether any module was relisted with its positions.
        boolean replaced = false;

        for (Map.Entry<String, moth.boxxed.panels.api.module.Module> entry : self.entrySet()) {
            moth.boxxed.panels.api.module.Module module = entry.getValue();
            ModuleIOType type = ModuleIOType.decide(module);
            // Modules for which ModuleIOType.decide gives null are left out of the list.
            if (type == null) continue;

            List<String> switches = LeverPositions.channels(module);
            if (!switches.isEmpty()) {
                replaced = true;
                list.add(new ModuleIOInfo(entry.getKey(), ModuleIOType.MULTI_INPUT, switches));
                continue;
            }

            // Other modules keep their decided type and any multi extensions.
            list.add(new ModuleIOInfo(entry.getKey(), type, ModuleIOInfo.getMultiExtensionsIfAny(module)));
        }

        // Without any lever-position module the built list is discarded and the original method
        // runs.
        if (replaced) cir.setReturnValue(list);
    }
}
