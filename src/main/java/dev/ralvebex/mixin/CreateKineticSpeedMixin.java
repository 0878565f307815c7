/*
 * Routes the onSpeedChanged call made by RotationPropagator.propagateNewSource through
 * KineticRefresh.speedChanged with the same entity and previous speed. With the removeSource
 * redirect, both callback sites in Create's propagation now pass through KineticRefresh, which
 * owns the batching.
 */
package dev.ralvebex.mixin;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ralvebex.compat.create.KineticRefresh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets {@link KineticRefresh} hold back the speed-change callback that Create's propagation makes. */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.RotationPropagator", remap = false)
public abstract class CreateKineticSpeedMixin {
    /** Inside a batch the callback fires once, at its end, and only if the speed really changed. */
    @Redirect(method = "propagateNewSource", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;onSpeedChanged(F)V"))
    private static void ultra$batchSpeed(KineticBlockEntity entity, float previous) {
        // The handler is static because the redirected call sits in a static method.
        KineticRefresh.speedChanged(entity, previous);
    }
}
