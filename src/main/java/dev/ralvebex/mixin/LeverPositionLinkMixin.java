/*
 * Overrides the strength a Create panel-link entry transmits when its module name carries a
 * position after the separator. The part before the separator is looked up among the linked
 * panel's compiled modules. A keyboard reports the named key's signal, and a module with
 * lever-position channels reports that position's signal. Other names and modules fall through to
 * the original method.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.network.LeverPositions;

import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads the transmitted strength of a linked keyboard key or lever position directly from its
 * source module when the linked name carries a position after the separator.
 */
@Pseudo
@Mixin(targets = "moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries$ModuleEntry", remap = false)
public abstract class LeverPositionLinkMixin {
    @Shadow
    private String module;
    @Shadow
    private PanelLinkBlockEntity parentalBE;

    @Inject(method = "getTransmittedStrength", at = @At("HEAD"), cancellable = true)
    private void ultra$positionStrength(CallbackInfoReturnable<Integer> cir) {
        // Without a linked panel and its module set, the original method runs.
        if (parentalBE == null || parentalBE.getOrCreate() == null) return;

        int separator = LeverPositions.separator(module);
        if (separator < 0) return;
        moth.boxxed.panels.api.module.Module parent =
            parentalBE.getOrCreate().getCompiledModules().normalGet(module.substring(0, separator));

        if (parent instanceof KeyboardModule keyboard) {
            // The position text starts three characters after the separator index, so the
            // separator is three characters long. With "lever" before it, the index is 5 and the
            // position starts at 8.
            cir.setReturnValue(keyboard.signal(module.substring(separator + 3)));
        } else if (parent != null && !LeverPositions.channels(parent).isEmpty()) {
            // A missing parent, or a parent without position channels, leaves the original
            // strength in place.
            cir.setReturnValue(LeverPositions.signal(parent, module.substring(separator + 3)));
        }
    }
}
