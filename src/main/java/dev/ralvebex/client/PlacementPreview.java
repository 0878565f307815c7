/*
 * Each frame, shows where the module in the main hand would go on the panel the player is looking
 * at. The preview has a line outline of the module's shape, coloured by validity, a yellow arrow
 * on top, and a translucent ghost render of the module. render gets its placement from the panel
 * itself for ultra panels or from StockPanelSupport for other panels. It combines the surface and
 * orientation matrices, then places the pose relative to the camera, going through a Sable
 * sub-level's render pose when the panel is on one. directionArrow and arrowLine write the arrow
 * into the outline's line buffer.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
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
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3dc;
import org.joml.Vector3f;

public final class PlacementPreview {
    private PlacementPreview() {}

    public static void render(RenderLevelStageEvent event) {
        // Only the block-entity stage draws; any other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // The preview stays visible under the wheel placement screen but is hidden under any other
        // screen.
        if (mc.screen != null && !(mc.screen instanceof WheelPlacementScreen)) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)) return;
        if (!(mc.level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity panel)) return;
        Module module;
        boolean valid;
        int turn;
        Direction ultraFace = null;
        Matrix4f base;
        if (panel instanceof UltraPanelBlockEntity ultra) {
            UltraPanelBlockEntity.Placement preview = ultra.preview(mc.player.getMainHandItem(), hit, mc.player);
            // A null preview means the held item has nothing to place here, so nothing is drawn.
            if (preview == null) return;
            module = preview.module();
            valid = preview.valid();
            turn = preview.turn();
            ultraFace = preview.face();
            // An ultra panel has several faces, so the preview's face selects both the surface
            // matrix and the face-aware orientation.
            base = ultra.surface(preview.face()).matrix().mul(ModuleOrientation.matrix(module, turn, preview.face()));
        } else {
            StockPanelSupport.Preview preview = StockPanelSupport.preview(panel, mc.player.getMainHandItem(), mc.player);
            if (preview == null) return;
            module = preview.module();
            valid = preview.valid();
            turn = preview.turn();
            // Stock panels have one surface, so the orientation takes only the module and turn,
            // and the ghost context later falls back to UP.
            base = StockPanelSupport.base(panel).mul(ModuleOrientation.matrix(module, turn));
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        BlockPos pos = panel.getBlockPos();
        pose.pushPose();
        ClientSubLevelAccess ship = SableCompanion.INSTANCE.getContainingClient(pos);
        if (ship == null) {
            // Off a sub-level, the block corner is simply offset from the camera.
            pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        } else {
            Pose3dc p = ship.renderPose();
            Vector3dc rp = p.position();
            Vector3dc rot = p.rotationPoint();
            Vector3dc scale = p.scale();
            // On a sub-level the steps go in this order: move to the sub-level's render position
            // relative to the camera, apply its orientation and scale, then move the block
            // relative to its rotation point. Changing the order would misplace the preview on
            // rotated or scaled sub-levels.
            pose.translate(rp.x() - camera.x, rp.y() - camera.y, rp.z() - camera.z);
            pose.mulPose(new Quaternionf(p.orientation()));
            pose.scale((float) scale.x(), (float) scale.y(), (float) scale.z());
            pose.translate(pos.getX() - rot.x(), pos.getY() - rot.y(), pos.getZ() - rot.z());
        }
        pose.mulPose(base);
        // Everything after this sits 0.002 above the module surface along local Y.
        pose.translate(0, .002, 0);
        VertexConsumer outline = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        for (AABB box : module.getVoxelShape().toAabbs()) {
            // A valid placement draws in green (0.15, 1, 0.15) and an invalid one in red (1, 0.1,
            // 0.15), both at alpha 0.9.
            LevelRenderer.renderLineBox(pose, outline, box,
                valid ? .15F : 1F, valid ? 1F : .1F, .15F, .9F);
        }
        directionArrow(pose, outline, module);

        // Modules other than these are turned half a revolution around their render centre.
        pose.pushPose();
        // A MachineModule counts here only when its kind is a pedal.
        boolean moduleLocal = module instanceof TrackControlLeverModule
            || (module instanceof MachineModule pedal && pedal.kind.pedal())
            || module instanceof SteeringWheelModule || module instanceof GearLeverModule
            || module instanceof AircraftLeverModule || module instanceof FlightYokeModule
            || module instanceof MonitorModule || module instanceof KeyboardModule;
        if (!moduleLocal) pose.rotateAround(Axis.YP.rotationDegrees(180),
            ModuleOrientation.renderCenterX(module), 0, ModuleOrientation.renderCenterZ(module));
        GhostBuffers ghost = new GhostBuffers(mc.renderBuffers().bufferSource());
        // Instrument renderers see the panel, module, face and turn of the would-be placement; the
        // earlier mount is kept and put back in finally.
        InstrumentRenderContext.Mount old = InstrumentRenderContext.set(
            new InstrumentRenderContext.Mount(panel, module, ultraFace != null ? ultraFace : Direction.UP, turn));
        // This static flag is true only while module.render runs and is cleared in finally, even
        // if rendering throws.
        ExtraModels.ghost = true;
        try {
            module.render(panel, pose, event.getPartialTick().getGameTimeDeltaPartialTick(false),
                ghost, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } finally {
            ExtraModels.ghost = false;
            InstrumentRenderContext.set(old);
            ghost.flush();
            // Flush the translucent buffers the ghost render may have written to.
            mc.renderBuffers().bufferSource().endBatch(RenderType.translucent());
            // Ending these batches draws the ghost vertices now, while this frame's pose is still
            // in use.
            mc.renderBuffers().bufferSource().endBatch(GhostBuffers.layer());
            mc.renderBuffers().bufferSource().endBatch(RenderType.entityTranslucent(
                ResourceLocation.withDefaultNamespace("textures/entity/chicken.png")));
            // This pops the half-turn pose; the outer camera-space pose is popped after the
            // finally.
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Draws a three-segment arrow pointing toward local −Z, 0.05 above the shape's top and centred
     * on its bounds in X and Z. The shaft runs from z+0.12 to z−0.12, and two barbs go back to
     * z−0.055 at ±0.045 in X. An empty shape has no bounds, so nothing is drawn for it.
     */
    private static void directionArrow(PoseStack pose, VertexConsumer out, Module module) {
        if (module.getVoxelShape().isEmpty()) return;
        AABB bounds = module.getVoxelShape().bounds();
        float x = (float) ((bounds.minX + bounds.maxX) / 2);
        float y = (float) bounds.maxY + .05F, z = (float) ((bounds.minZ + bounds.maxZ) / 2);
        arrowLine(pose, out, x, y, z + .12F, x, y, z - .12F);
        arrowLine(pose, out, x, y, z - .12F, x - .045F, y, z - .055F);
        arrowLine(pose, out, x, y, z - .12F, x + .045F, y, z - .055F);
    }

    private static void arrowLine(PoseStack pose, VertexConsumer out, float x1, float y1, float z1,
                                  float x2, float y2, float z2) {
        // The line render type needs each vertex's normal to be the segment direction, so both
        // ends share the normalized difference.
        Vector3f normal = new Vector3f(x2 - x1, y2 - y1, z2 - z1).normalize();
        // Opaque pale yellow, the same for every arrow segment.
        out.addVertex(pose.last().pose(), x1, y1, z1).setColor(255, 224, 110, 255)
            .setNormal(pose.last(), normal.x, normal.y, normal.z);
        out.addVertex(pose.last().pose(), x2, y2, z2).setColor(255, 224, 110, 255)
            .setNormal(pose.last(), normal.x, normal.y, normal.z);
    }
}
