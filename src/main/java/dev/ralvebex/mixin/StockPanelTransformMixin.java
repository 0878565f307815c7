/*
 * Wraps the per-module render transform of the normal, wall and ceiling panel entities. Each
 * module first gets the stock transform, then a local rotation built from its stored quarter turn.
 * A fixed set of module kinds is then turned half a revolution about its own render centre.
 */
package dev.ralvebex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.module.AircraftLeverModule;
import dev.ralvebex.module.FlightYokeModule;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.panel.ModuleOrientation;
import dev.ralvebex.panel.StockPanelSupport;

import java.util.function.BiConsumer;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = {
        "moth.boxxed.panels.content.panel.normal.PanelBlockEntity",
        "moth.boxxed.panels.content.panel.wall.WallPanelBlockEntity",
        "moth.boxxed.panels.content.panel.ceiling.CeilingPanelBlockEntity"}, remap = false)
public abstract class StockPanelTransformMixin {
    @Inject(method = "getIndividualModuleTransform", at = @At("RETURN"), cancellable = true)
    private void ultra$transform(CallbackInfoReturnable<BiConsumer<moth.boxxed.panels.api.module.Module, PoseStack>> cir) {
        AbstractPanelBlockEntity panel = (AbstractPanelBlockEntity) (Object) this;
        var original = cir.getReturnValue();
        // The stock transform is kept and called first, so the added rotations apply in the
        // module's already-placed frame.
        cir.setReturnValue((module, pose) -> {
            original.accept(module, pose);
            pose.mulPose(StockPanelSupport.local(module, StockPanelSupport.turn(panel, module)));
            // Machine modules count only when their kind is a pedal; all other listed classes are
            // mirrored whatever their state.
            boolean mirrored = module instanceof TrackControlLeverModule
                    || module instanceof MachineModule pedal && pedal.kind.pedal()
                    || module instanceof SteeringWheelModule
                    || module instanceof GearLeverModule
                    || module instanceof AircraftLeverModule
                    || module instanceof FlightYokeModule
                    || module instanceof MonitorModule
                    || module instanceof KeyboardModule;
            if (mirrored) {
                // The half turn is about the vertical axis through the module's render centre at
                // height 0, so the module turns in place instead of swinging away from its slot.
                pose.rotateAround(Axis.YP.rotationDegrees(180),
                        ModuleOrientation.renderCenterX(module), 0, ModuleOrientation.renderCenterZ(module));
            }
        });
    }
}
