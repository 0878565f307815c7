/*
 * Reroutes PreLoadedModel.render. When ExtraModels.ghost is set, the model goes to ghostModel.
 * Otherwise, if ModuleRenderContext has a current buffer source, ShaderModelRenderer draws into
 * it. Either route cancels the stock render; with neither, the stock render runs unchanged. Once
 * class init ends, the static model registry is replaced by a concurrent copy.
 */
package dev.ralvebex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.client.ExtraModels;
import dev.ralvebex.client.ModuleRenderContext;
import dev.ralvebex.client.ShaderModelRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sends PreLoadedModel draws to the ghost renderer or to the active shader-aware buffer source. */
@Mixin(value = PreLoadedModel.class, remap = false)
public abstract class PreLoadedGhostMixin {
    @Shadow @Mutable @Final public static Map<ResourceLocation, PreLoadedModel> ALL_MODELS;

    // Makes the model registry safe to read while it is being filled from another thread.
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void ultra$concurrentModels(CallbackInfo done) {
        // Copies whatever the static initializer put in. The field is final in the target, so
        // @Mutable is what allows this assignment.
        ALL_MODELS = new ConcurrentHashMap<>(ALL_MODELS);
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderType;II)V",
        at = @At("HEAD"), cancellable = true)
    private void ultra$ghost(PoseStack pose, RenderType type, int light, int color, CallbackInfo done) {
        // Ghost mode is checked before the shader route and passes on only the model, pose and
        // light, leaving out the render type and colour.
        if (ExtraModels.ghost) {
            ExtraModels.ghostModel(((PreLoadedModel) (Object) this).get(), pose, light);
            done.cancel();
        } else {
            // A null source means no shader-aware pass is active, so the stock render goes ahead.
            MultiBufferSource shaded = ModuleRenderContext.current();
            if (shaded != null) {
                ShaderModelRenderer.draw(((PreLoadedModel) (Object) this).get(), pose, type, light, color, shaded);
                done.cancel();
            }
        }
    }
}
