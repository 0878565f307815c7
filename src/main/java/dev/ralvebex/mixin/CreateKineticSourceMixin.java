/*
 * Replaces the onSpeedChanged call inside KineticBlockEntity.removeSource with a call to
 * KineticRefresh.speedChanged, passing the same entity and previous speed, so KineticRefresh
 * decides whether and when the callback reaches the entity. @Pseudo with a string target lets the
 * mixin name Create's class without a compile-time reference to it.
 */
package dev.ralvebex.mixin;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ralvebex.compat.create.KineticRefresh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets {@link KineticRefresh} hold back the speed-change callback of a Create block entity that loses its source. */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.base.KineticBlockEntity", remap = false)
public abstract class CreateKineticSourceMixin {
    /** A gearbox detaches and reattaches within one batch, so the stop in between fires no callback of its own. */
    @Redirect(method = "removeSource", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;onSpeedChanged(F)V"))
    private void ultra$batchStop(KineticBlockEntity entity, float previous) {
        // The entity itself is passed on so KineticRefresh can compare its current speed with
        // previous later.
        KineticRefresh.speedChanged(entity, previous);
    }
}
