/*
 * Loads block models for machine modules and decorations by path, caches them, and draws them in
 * their animated poses. init refreshes the cached speedometer parts, clears the chicken model,
 * initialises the helper model classes and warms the cache. machine and toy choose per-kind
 * drawing inside one push/pop of the pose stack, rotating moving parts about fixed pivots between
 * draws. The static ghost flag, set by callers before drawing, switches every draw from the solid
 * or cutout layers to a translucent buffer through GhostBuffers.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ralvebex.module.AircraftLeverModule;
import dev.ralvebex.module.DecorationModule;
import dev.ralvebex.module.FlightYokeModule;
import dev.ralvebex.module.ImportedModuleShapes;
import dev.ralvebex.module.MachineGeometry;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.SteeringInput;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.module.ValveModule;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ChickenModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.animal.Chicken;

/** Model cache and renderers for machine modules and decorations. */
public final class ExtraModels {
    /**
     * Keyed by path under module/ in the dashpanels_ultra namespace; computeIfAbsent creates each
     * model once and returns the same instance afterwards.
     */
    private static final Map<String, PreLoadedModel> MODELS = new HashMap<>();
    private static PreLoadedModel speedometerBody, speedometerNeedle;
    /** When set, models are rendered translucent. */
    public static boolean ghost;
    /**
     * Baked in toy on the first DUCK draw after init clears it.
     */
    private static ChickenModel<Chicken> chicken;

    private static PreLoadedModel model(String name) {
        return MODELS.computeIfAbsent(name, k -> PreLoadedModel.create(
                ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/" + k)));
    }

    public static void init() {
        // Cached entries are reused, so repeated init calls assign the same instances.
        speedometerBody = model("speedometer/body");
        speedometerNeedle = model("speedometer/needle");
        // The chicken model is baked again lazily on its next use.
        chicken = null;
        TrackLeverModels.init();
        LeverModels.init();
        AircraftLeverModels.init();
        ImportedPedalModels.init();
        // Fills the cache before the first render, so later draws by name are plain lookups.
        for (String path : List.of("turret_traverse/base", "turret_traverse/rotating_assembly",
                "bobble_duck/base", "bobble_duck/head", "desk_fan/base", "desk_fan/rotor",
                "flight_yoke/base", "flight_yoke/stem", "flight_yoke/grip",
                "flight_yoke/button_0", "flight_yoke/button_1", "flight_yoke/button_2", "flight_yoke/button_3",
                "coffee_mug/complete", "bouncing_cake/complete",
                "birthday_statue/complete", "creator_statue/complete", "codex_statue/complete",
                "steering_wheel/small/base", "steering_wheel/small/rotor",
                "steering_wheel/large/base", "steering_wheel/large/rotor")) model(path);
    }

    /** Renders every quad of the model into one translucent buffer. */
    public static void ghostModel(BakedModel baked, PoseStack pose, int light) {
        // Wraps the frame's main buffer source in GhostBuffers and takes its translucent consumer.
        var consumer = new GhostBuffers(Minecraft.getInstance().renderBuffers().bufferSource())
                .getBuffer(RenderType.translucent());
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) {
            // Reseeding before each face query makes any random quad choice repeat identically
            // every call.
            random.setSeed(42L);
            for (var quad : baked.getQuads(null, side, random))
                consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
        }
        random.setSeed(42L);
        // The null side returns quads not tied to a face.
        for (var quad : baked.getQuads(null, null, random))
            consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
    }

    private static void draw(String name, PoseStack pose, int light) {
        // Unknown names are created and cached on first use.
        draw(model(name), pose, light);
    }

    // Solid layer normally; in ghost mode the baked quads go to a translucent buffer.
    private static void draw(PreLoadedModel model, PoseStack pose, int light) {
        if (!ghost) {
            model.render(pose, RenderType.solid(), light);
            return;
        }
        // Ghost mode feeds the baked model's quads through the same per-face and general passes as
        // ghostModel.
        var baked = model.get();
        RandomSource random = RandomSource.create(42L);
        var consumer = new GhostBuffers(Minecraft.getInstance().renderBuffers().bufferSource())
                .getBuffer(RenderType.translucent());
        for (Direction side : Direction.values()) {
            random.setSeed(42L);
            for (var quad : baked.getQuads(null, side, random))
                consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
        }
        random.setSeed(42L);
        for (var quad : baked.getQuads(null, null, random))
            consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
    }

    public static void speedometer(PoseStack pose, int light, float angle) {
        draw(speedometerBody, pose, light);
        pose.pushPose();
        try {
            // The needle turns by -angle degrees about the vertical axis through this pivot, after
            // the body is drawn unrotated.
            pose.rotateAround(Axis.YP.rotationDegrees(-angle), 0.15625f, 0.06375f, 0.15625f);
            draw(speedometerNeedle, pose, light);
        } finally {
            // Popped in finally so the stack stays balanced if drawing throws.
            pose.popPose();
        }
    }

    public static void machine(MachineModule module, PoseStack pose, float partialTick, int light) {
        // Interpolates between the last two values and divides by 15: previous 6, rendered 9 at
        // partialTick 0.5 gives 7.5 / 15 = 0.5.
        float progress = Mth.lerp(partialTick, module.previous, module.rendered) / 15.0f;
        // One push here and the pop after the switch let every case transform freely without
        // affecting the caller.
        pose.pushPose();
        switch (module.kind) {
            case PEDAL, PEDAL_2, PEDAL_3 -> ImportedPedalModels.render(ImportedModuleShapes.pedalIndex(module.kind), pose, progress, light);
            case FLIGHT_YOKE -> {
                FlightYokeModule yoke = (FlightYokeModule) module;
                draw("flight_yoke/base", pose, light);
                // The stem tilts 15 degrees per unit of X and Y input about the base pivot;
                // renderX 1 gives -15 degrees about Z.
                pose.rotateAround(Axis.ZP.rotationDegrees(-yoke.renderX(partialTick) * 15f), 0.1875f, 0f, 0.1875f);
                pose.rotateAround(Axis.XP.rotationDegrees(-yoke.renderY(partialTick) * 15f), 0.1875f, 0f, 0.1875f);
                draw("flight_yoke/stem", pose, light);
                // Applied after the stem tilts, so the grip rolls up to 65 degrees per unit about
                // a pivot carried along with the stem.
                pose.rotateAround(Axis.ZP.rotationDegrees(-yoke.renderRoll(partialTick) * 65f),
                        0.1875f, 0.93125f, 0.41875f);
                draw("flight_yoke/grip", pose, light);
                // Each button slides back by depth/16 times its press, so button 0 fully pressed
                // moves 0.01875; buttons 2 and 3 also move down.
                for (int i = 0; i < 4; i++) {
                    pose.pushPose();
                    float press = yoke.renderButton(i, partialTick);
                    float vertical = i >= 2 ? -0.1148f : 0f;
                    float depth = i >= 2 ? 0.2772f : 0.3f;
                    pose.translate(0f, vertical * press / 16f, -depth * press / 16f);
                    draw("flight_yoke/button_" + i, pose, light);
                    pose.popPose();
                }
            }
            case ROTARY, ROTARY_GROUP -> {
                // The body transform sits in its own push/pop so only the base is affected and the
                // assembly rotates from the outer pose.
                pose.pushPose();
                pose.mulPose(MachineGeometry.body(module.kind));
                draw("turret_traverse/base", pose, light);
                pose.popPose();
                pose.mulPose(MachineGeometry.rotaryDegrees(module.kind, ((ValveModule) module).renderAngle(partialTick)));
                draw("turret_traverse/rotating_assembly", pose, light);
            }
            // The lever angle is negated when the parent is neither an UltraPanelBlockEntity nor a
            // supported stock panel.
            case AIRCRAFT_LEVER -> AircraftLeverModels.render(pose,
                    ((AircraftLeverModule) module).angle(partialTick) * (module.parentBlockEntity instanceof UltraPanelBlockEntity
                            || StockPanelSupport.supported(module.parentBlockEntity) ? 1 : -1), light);
            case TRACK_CONTROL_LEVER -> TrackLeverModels.render((TrackControlLeverModule) module,
                    pose, partialTick, light);
            // Tilts by -22.5 degrees scaled by progress, reaching -22.5 at progress 1.
            case LEVER -> LeverModels.render(pose, 0f, -22.5f * progress, light);
            case STEERING -> {
                SteeringWheelModule wheel = (SteeringWheelModule) module;
                // Model 1 selects the large wheel; any other value selects the small one.
                String model = wheel.model() == 1
                        ? "steering_wheel/large/" : "steering_wheel/small/";
                draw(model + "base", pose, light);
                // The interpolated turn is converted by SteeringInput.visualDegrees and the rotor
                // spins about the vertical axis through the wheel's centre pivot.
                pose.rotateAround(Axis.YP.rotationDegrees(SteeringInput.visualDegrees(
                        Mth.lerp(partialTick, wheel.previousTurn, wheel.renderedTurn))),
                        0.3125f, 0.5f, 0.3125f);
                draw(model + "rotor", pose, light);
            }
        }
        pose.popPose();
    }

    public static void toy(DecorationModule module, PoseStack pose, float time, int light) {
        pose.pushPose();
        switch (module.kind) {
            case DUCK -> {
                Minecraft mc = Minecraft.getInstance();
                if (chicken == null) chicken = new ChickenModel<>(
                        mc.getEntityModels().bakeLayer(ModelLayers.CHICKEN));
                // the chicken is drawn y-flipped, as entities are
                pose.translate(0.125f, 0.5625f, 0.125f);
                // Scaled to 0.375 with Y and Z negated.
                pose.scale(0.375f, -0.375f, -0.375f);
                // Set before every draw so the chicken renders in its baby form.
                chicken.young = true;
                var texture = ResourceLocation.withDefaultNamespace("textures/entity/chicken.png");
                // Prefer the buffer source of the current module render context
                MultiBufferSource immediate = ModuleRenderContext.current() != null
                        ? ModuleRenderContext.current() : mc.renderBuffers().bufferSource();
                // Ghost mode uses the translucent entity layer and wraps the consumer; otherwise
                // the cutout layer without culling is used.
                VertexConsumer consumer = immediate.getBuffer(ghost
                        ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture));
                if (ghost) consumer = GhostBuffers.wrap(consumer);
                chicken.renderToBuffer(pose, consumer, light, OverlayTexture.NO_OVERLAY);
            }
            case FAN -> {
                draw("desk_fan/base", pose, light);
                // The rotor turns 12 degrees per time unit about its hub pivot.
                pose.rotateAround(Axis.ZP.rotationDegrees(time * 12f), 0.1875f, 0.4375f, 0.125f);
                draw("desk_fan/rotor", pose, light);
            }
            case STATUE, CREATOR_STATUE, CODEX_STATUE -> {
                // The path comes from the kind's id, so it resolves through the same cache that
                // init fills.
                String name = module.kind.id + "/complete";
                // solid statues render in the cutout layer
                if (ghost) draw(name, pose, light);
                else model(name).render(pose, RenderType.cutout(), light);
            }
            case MUG -> draw("coffee_mug/complete", pose, light);
            case CAKE -> {
                // Bounces over a 50-unit cycle: for the first 65% a half sine lifts the cake up to
                // 2.4/16, e.g. time 16.25 gives phase 0.325 and full lift; after that it rests.
                double phase = (time % 50.0f) / 50.0d;
                double bounce = phase < 0.65d ? Math.sin(Math.PI * phase / 0.65d) : 0.0d;
                pose.translate(0d, bounce * 2.4d / 16d, 0d);
                // The wobble of up to 5 degrees is scaled by bounce, so it stops while the cake
                // rests.
                pose.rotateAround(Axis.ZP.rotationDegrees((float) (Math.sin(time * 0.24d) * bounce * 5d)),
                        0.1875f, 0f, 0.1875f);
                draw("bouncing_cake/complete", pose, light);
            }
        }
        pose.popPose();
    }
}
