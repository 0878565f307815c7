/*
 * Accessor mixin exposing the module a ModuleConfigScreen is configuring through the generated
 * ultra$module getter, without remapping field names.
 */
package dev.ralvebex.mixin;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ModuleConfigScreen.class, remap = false)
public interface ModuleConfigScreenAccess {
    @Accessor("moduleToConfigure")
    Module ultra$module();
}
