/*
 * Wraps the call in crash-report detail building that extends the system report, handing the stock
 * extension to the leak-compat code as a deferred action together with the crash's exception.
 */
package dev.ralvebex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralvebex.compat.AllTheLeaksCompat;

import net.minecraft.CrashReport;
import net.minecraft.SystemReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Add Ultra diagnostic providers only while NeoForge extends the system report. */
@Mixin(CrashReport.class)
public abstract class UltraCrashReportMixin {
    @Shadow public abstract Throwable getException();

    @WrapOperation(method = "getDetails(Ljava/lang/StringBuilder;)V", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/logging/CrashReportExtender;extendSystemReport(Lnet/minecraft/SystemReport;)V",
            remap = false))
    private void ultra$scopedDiagnostics(SystemReport report, Operation<Void> vanilla) {
        // The stock extension runs only when the compat code invokes the supplied action, so the
        // compat side decides its timing and may scope its own providers around it.
        AllTheLeaksCompat.extendReport(getException(), () -> vanilla.call(report));
    }
}
