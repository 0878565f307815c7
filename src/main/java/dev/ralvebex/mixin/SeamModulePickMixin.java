/*
 * Calls SeamModulePick.pick after each GameRenderer.pick(F)V, once the game's own crosshair target
 * for that call has been worked out.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.client.SeamModulePick;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the seam module pick after each crosshair pick.
 */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class SeamModulePickMixin {
    @Inject(method = "pick(F)V", at = @At("TAIL"))
    private void ultra$seamModule(float partialTick, CallbackInfo done) {
        SeamModulePick.pick();
    }
}
