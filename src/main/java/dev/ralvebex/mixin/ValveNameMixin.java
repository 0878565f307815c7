/*
 * Supplies default names for the two vehicle knob modules from this mod's namespace when no name
 * is given. It collects every module name already used by the network's members and appends a
 * counter until the name is free.
 */
package dev.ralvebex.mixin;

import java.util.HashSet;

import moth.boxxed.panels.api.network.ModulesNetwork;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** New vehicle knobs default to Valve1/Valve2, numbered when the name is taken. */
@Mixin(value = ModulesNetwork.class, remap = false)
public abstract class ValveNameMixin {
    @Inject(method = "validateName", at = @At("HEAD"), cancellable = true)
    private void ultra$valveName(String name, moth.boxxed.panels.api.module.Module.ModuleInfo module,
                                 CallbackInfoReturnable<String> cir) {
        // A given name, or any module from another namespace, keeps the stock validation.
        if (name != null || !module.type().getNamespace().equals("dashpanels_ultra")) return;
        String base = switch (module.type().getPath()) {
            case "vehicle_knob" -> "Valve1";
            case "vehicle_knob_2" -> "Valve2";
            default -> null;
        };
        if (base == null) return;
        var self = (ModulesNetwork) (Object) this;
        var taken = new HashSet<String>();
        // Names from all members count, so uniqueness holds across the whole network, not one
        // panel.
        for (var member : self.members) taken.addAll(member.getModules().keySet());
        String candidate = base;
        // With Valve1 and Valve1_2 taken, the loop tries Valve1_2 then settles on Valve1_3; the
        // counter starts at 2, so no Valve1_1 is ever made.
        for (int i = 2; taken.contains(candidate); i++) candidate = base + "_" + i;
        cir.setReturnValue(candidate);
    }
}
