/*
 * Shows how fast the moving structure that holds this panel is going, as a tooltip line and as a
 * dial needle. Each instance samples Sable's velocity at most once per client game tick. Instances
 * on the same structure share one cached reading, so the velocity is computed once per tick for
 * that structure. The renderer blends the previous and current samples by partial tick, so the
 * needle moves smoothly between ticks.
 */
package dev.ralvebex.module;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.client.ExtraModels;
import dev.ralvebex.client.ModuleRenderContext;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.tooltip.IHoverTooltip;
import moth.boxxed.panels.api.module.tooltip.TooltipContext;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3d;

/** Reads Sable's linear velocity for the subLevel containing this panel. */
public final class SpeedometerModule extends moth.boxxed.panels.api.module.Module implements IHoverTooltip {
    private static final VoxelShape BODY = Block.box(0.4, 0.0, 0.4, 4.6, 1.5, 4.6);
    private static final PolyVoxel FOOTPRINT = new PolyVoxel(0, 0, 5, 5);
    /**
     * Keyed weakly by structure, so an entry is dropped once nothing else holds that structure.
     */
    private static final WeakHashMap<SubLevelAccess, Reading> READINGS = new WeakHashMap<>();
    /**
     * Shared zero reading returned off the client, without a structure, or while ghosted; sample
     * never writes to it.
     */
    private static final Reading STOPPED = new Reading();

    /**
     * Tick of this instance's last sample; a repeat call within the same tick returns the cached
     * reading.
     */
    private long sampleTick = Long.MIN_VALUE;
    private Reading reading = STOPPED;

    private static final class Reading {
        long tick = Long.MIN_VALUE;
        float previous, current;
    }

    public SpeedometerModule(int x, int y) {
        super(UltraModules.TYPES.get(UltraModules.Kind.SPEEDOMETER).get(), x, y);
    }

    @Override
    public PolyVoxel getShape() {
        return FOOTPRINT;
    }

    @Override
    public VoxelShape getVoxelShape() {
        return BODY;
    }

    private Reading sample(AbstractPanelBlockEntity parent) {
        // Velocity is only sampled on the client; the server and a detached module read zero.
        if (parent == null || parent.getLevel() == null || !parent.getLevel().isClientSide) return STOPPED;
        Level level = parent.getLevel();
        long now = level.getGameTime();
        if (sampleTick == now) return reading;
        sampleTick = now;

        SableCompanion companion = SableCompanion.INSTANCE;
        SubLevelAccess subLevel = companion.getContaining(parent);
        // Outside any structure the instance falls back to the zero reading until it is placed
        // inside one.
        if (subLevel == null) return reading = STOPPED;
        reading = READINGS.computeIfAbsent(subLevel, ignored -> new Reading());
        // Another speedometer on the same structure already sampled this tick.
        if (reading.tick == now) return reading;

        Vector3d velocity = companion.getVelocity(level, subLevel, subLevel.logicalPose().rotationPoint(), new Vector3d());
        // Scales the speed by 3.6, the metres-per-second to km/h factor, matching the variable
        // name.
        double kmh = velocity.length() * 3.6;
        // Speeds under 0.1, NaN and infinity all read as 0, so a resting structure does not
        // jitter.
        float fresh = Double.isFinite(kmh) && kmh >= 0.1 ? (float) kmh : 0F;
        // After a gap of more than one tick, previous is set to the fresh value so the needle
        // jumps rather than sweeping in from a stale speed.
        reading.previous = reading.tick == now - 1 ? reading.current : fresh;
        reading.current = fresh;
        reading.tick = now;
        return reading;
    }

    public void addLines(TooltipContext ctx, List<Component> tooltip) {
        Reading value = sample(this.parentBlockEntity);
        // Locale.ROOT keeps the decimal point fixed; for example 12.345 shows as "12.3".
        String speed = String.format(Locale.ROOT, "%.1f", value.current);
        tooltip.add(Component.translatable("gui.dashpanels_ultra.speedometer_speed", speed)
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void render(AbstractPanelBlockEntity parent, PoseStack pose, float partial, MultiBufferSource buffers, int light, int overlay) {
        // Ghost previews always draw the needle at rest.
        Reading value = ExtraModels.ghost ? STOPPED : sample(parent);
        float velocity = Mth.lerp(partial, value.previous, value.current);
        MultiBufferSource previous = ModuleRenderContext.set(buffers);
        try {
            // Speeds from 0 to 160 map linearly onto 0 to 330 degrees of needle travel; 80 gives
            // 165, and anything above 160 pins at 330.
            ExtraModels.speedometer(pose, light, Mth.clamp(velocity / 160F, 0F, 1F) * 330F);
        } finally {
            // Restores the caller's buffer source even if the model draw throws.
            ModuleRenderContext.set(previous);
        }
    }
}
