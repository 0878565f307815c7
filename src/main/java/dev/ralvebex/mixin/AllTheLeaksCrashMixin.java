/*
 * Lets AllTheLeaks' Windows working-set trim be turned off. When the compat switch asks for it,
 * the trim is cancelled at its head and false is returned. The target is named by string and
 * marked pseudo, so this applies only where that class exists.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.compat.AllTheLeaksCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips AllTheLeaks' working-set trim of the current process whenever
 * {@link AllTheLeaksCompat#skipWorkingSetTrim()} asks for it, reporting {@code false} instead.
 */
@Pseudo
@Mixin(targets = "dev.uncandango.alltheleaks.api.windows.PsApi", remap = false)
public abstract class AllTheLeaksCrashMixin {
    /**
     * require = 0 lets the mixin load without error when the method is not found.
     */
    @Inject(
        method = "EmptyWorkingSetOfCurrentProcess",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void ultra$avoidDiagnosticWorkingSetTrim(
        CallbackInfoReturnable<Boolean> ci
    ) {
        if (AllTheLeaksCompat.skipWorkingSetTrim()) {
            // Setting a return value cancels the original method, so no trim runs and callers
            // receive false.
            ci.setReturnValue(false);
        }
    }
}
