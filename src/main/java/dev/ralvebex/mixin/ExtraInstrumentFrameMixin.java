/*
 * Reworks Dashpanels Extra's indicator gauge for gauges mounted on Ultra or supported stock panels
 * that sit on a Sable sub-level. The flight sample passed to render is rebuilt so pitch, roll,
 * heading and their rates are measured in the frame the module is actually mounted in. Airspeed,
 * altitude and vertical speed are taken from the original sample. The render key is extended with
 * dimension, face or block state, turn and preview state, so differently placed gauges do not
 * share an entry.
 */
package dev.ralvebex.mixin;

import com.cappe.dashpanelsextra.compat.SableFlightInstrumentsCompat;

import dev.ralvebex.client.InstrumentRenderContext;
import dev.ralvebex.panel.InstrumentFrame;
import dev.ralvebex.panel.ModuleOrientation;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Recomputes the flight-instrument sample of gauge modules on Ultra and supported stock panels
 * in the module's own mounted frame, and separates their render keys per placement.
 */
@Pseudo
@Mixin(targets = "com.cappe.dashpanelsextra.module.IndicatorGaugeModule", remap = false)
public abstract class ExtraInstrumentFrameMixin {
    /**
     * The redirect replaces only the sample call inside render; the original sample is still
     * computed first and returned as-is in every fallback case.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE",
        target = "Lcom/cappe/dashpanelsextra/compat/SableFlightInstrumentsCompat;"
            + "sample(Lnet/minecraft/world/level/block/entity/BlockEntity;)"
            + "Lcom/cappe/dashpanelsextra/compat/SableFlightInstrumentsCompat$Sample;"))
    private SableFlightInstrumentsCompat.Sample ultra$mountedSample(
        BlockEntity block
    ) {
        SableFlightInstrumentsCompat.Sample sample =
            SableFlightInstrumentsCompat.sample(block);
        // Non-panel blocks, samples not on a sub-level, and panels that are neither Ultra nor
        // supported stock keep the original sample.
        if (!(block instanceof AbstractPanelBlockEntity panel)
            || !sample.onSubLevel()
            || !(panel instanceof UltraPanelBlockEntity
                || StockPanelSupport.supported(panel))
        ) {
            return sample;
        }
        SubLevelAccess subLevel =
            SableCompanion.INSTANCE.getContaining(block);
        // Without a containing sub-level there is no pose to re-express, so the original sample
        // stands.
        if (subLevel == null) {
            return sample;
        }
        Module module = (Module) (Object) this;
        // For Ultra panels, the face's surface matrix is rotated about Y by quarter turns; turn 1
        // adds π/2. For stock panels, the panel's base matrix is multiplied by the module's
        // orientation matrix for that turn.
        Matrix4f placement = panel instanceof UltraPanelBlockEntity ultra
            ? ultra.surface(InstrumentRenderContext.face(ultra, module)).matrix()
                .rotateY((float)(
                    InstrumentRenderContext.turn(ultra, module) * Math.PI / 2.0))
            : StockPanelSupport.base(panel).mul(ModuleOrientation.matrix(
                module, InstrumentRenderContext.turn(panel, module)));
        // Both the current and the previous pose are converted in the same placement frame, so
        // their differences are rates in the gauge's own frame.
        InstrumentFrame.Attitude logical = InstrumentFrame.attitude(
            InstrumentFrame.orientation(subLevel.logicalPose().orientation(), placement));
        InstrumentFrame.Attitude previous = InstrumentFrame.attitude(
            InstrumentFrame.orientation(subLevel.lastPose().orientation(), placement));
        // The signed change between the last and logical pose is multiplied by 20, treating that
        // gap as one of 20 steps per second.
        double rotation = InstrumentFrame.signed(
            logical.heading() - previous.heading()) * 20.0;
        double roll = InstrumentFrame.signed(
            logical.roll() - previous.roll()) * 20.0;
        // Coordinated-turn bank is atan2(speed × turn rate, 9.81). At 20 blocks/s and 9°/s, the
        // rate is 0.157 rad/s, speed × rate is 3.14, and atan2(3.14, 9.81) is about 17.8°.
        double bank = Math.toDegrees(Math.atan2(
            sample.airspeedBlocksPerSecond() * Math.toRadians(rotation), 9.81));
        // The last value is the actual roll minus that bank, passed through signed.
        return new SableFlightInstrumentsCompat.Sample(
            true,
            sample.airspeedBlocksPerSecond(),
            sample.altitudeBlocks(),
            sample.verticalSpeedBlocksPerMinute(),
            logical.pitch(),
            logical.roll(),
            logical.heading(),
            rotation,
            roll,
            InstrumentFrame.signed(logical.roll() - bank));
    }

    /**
     * Appends the dimension, the block state or panel face, the turn and the preview state to the
     * render key, so each placement gets its own entry.
     */
    @Inject(method = "key", at = @At("RETURN"), cancellable = true)
    private void ultra$separateFaces(
        AbstractPanelBlockEntity block, CallbackInfoReturnable<String> ci
    ) {
        // Stock panels are checked first and use the block state in place of a face name.
        if (StockPanelSupport.supported(block)) {
            Module module = (Module) (Object) this;
            ci.setReturnValue(ci.getReturnValue() + "|stock|"
                + block.getLevel().dimension().location() + "|"
                + block.getBlockState() + "|"
                + InstrumentRenderContext.turn(block, module)
                + (InstrumentRenderContext.preview(block, module)
                    ? "|preview" : "|placed"));
            return;
        }
        // Panels that are neither supported stock nor Ultra keep the original key.
        if (!(block instanceof UltraPanelBlockEntity panel)) {
            return;
        }
        Module module = (Module) (Object) this;
        ci.setReturnValue(ci.getReturnValue() + "|ultra|"
            + block.getLevel().dimension().location() + "|"
            + InstrumentRenderContext.face(panel, module).getName() + "|"
            + InstrumentRenderContext.turn(panel, module)
            + (InstrumentRenderContext.preview(panel, module)
                ? "|preview" : "|placed"));
    }
}
