/*
 * Replaces the block highlight for any panel holding a SteeringWheelModule with an outline of
 * either the module the player is looking at or the panel body. The look target and the geometry
 * come from UltraPanelBlockEntity for its own panels and from StockPanelSupport for other panel
 * types. Shapes are drawn in the panel's local space, following the Sable sub-level render pose
 * when the block sits inside one.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import org.joml.Quaternionf;
import org.joml.Vector3dc;

/** Draws the selection outline for panels that carry a steering wheel. */
public final class WheelSelectionOutline {
    private WheelSelectionOutline() {}

    @SuppressWarnings("DataFlowIssue")
    public static void render(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        BlockPos blockPos = event.getTarget().getBlockPos();
        // Panels without a steering wheel, and any other block, keep the normal outline.
        if (!(minecraft.level.getBlockEntity(blockPos) instanceof AbstractPanelBlockEntity panel)
                || panel.getModules().values().stream().noneMatch(SteeringWheelModule.class::isInstance)) return;

        event.setCanceled(true); // Replaces the vanilla block outline.
        moth.boxxed.panels.api.module.Module selected = panel instanceof UltraPanelBlockEntity ultra
                ? ultra.select(minecraft.player) : StockPanelSupport.select(panel, minecraft.player);
        // Holding a module item outlines the panel body instead of a module.
        if (ModuleType.isRegisteredModule(minecraft.player.getMainHandItem().getItem())) selected = null;
        // The body ray is built in block-local space: the eye is offset by the block's lower
        // corner so it can clip the body shape at BlockPos.ZERO, and it reaches
        // blockInteractionRange along the panel-local look direction.
        if (selected == null) {
            // Only outline the body when the look ray actually hits it within interaction range.
            Vec3 start = SableSpace.localEye(panel, minecraft.player).subtract(Vec3.atLowerCornerOf(blockPos));
            Vec3 end = start.add(SableSpace.localDirection(panel, minecraft.player)
                    .scale(minecraft.player.blockInteractionRange()));
            VoxelShape body = panel instanceof UltraPanelBlockEntity ultra ? ultra.bodyShape()
                    : StockPanelSupport.bodyShape(panel);
            // Returning here leaves no outline at all, since the vanilla one is already canceled.
            if (body.clip(start, end, BlockPos.ZERO) == null) return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // The push is paired with the pop in finally so the pose stack stays balanced even if a
        // lookup or shape call throws.
        pose.pushPose();
        try {
            ClientSubLevelAccess sublevel = SableCompanion.INSTANCE.getContainingClient(blockPos);
            if (sublevel == null) {
                // Outside a sub-level the block is placed relative to the camera in plain world
                // coordinates.
                pose.translate(blockPos.getX() - camera.x, blockPos.getY() - camera.y, blockPos.getZ() - camera.z);
            } else {
                Pose3dc render = sublevel.renderPose();
                Vector3dc position = render.position();
                Vector3dc center = render.rotationPoint();
                Vector3dc scale = render.scale();
                // Inside a sub-level the order is: move to the render position, rotate, scale,
                // then offset the block from the rotation point, so the block turns about that
                // point rather than about its own corner.
                pose.translate(position.x() - camera.x, position.y() - camera.y, position.z() - camera.z);
                pose.mulPose(new Quaternionf(render.orientation()));
                pose.scale((float) scale.x(), (float) scale.y(), (float) scale.z());
                pose.translate(blockPos.getX() - center.x(), blockPos.getY() - center.y(),
                        blockPos.getZ() - center.z());
            }
            // A module's shape is in the module's own space, so its matrix is applied on top of
            // the block transform.
            if (selected != null) pose.mulPose(panel instanceof UltraPanelBlockEntity ultra
                    ? ultra.moduleMatrix(selected) : StockPanelSupport.matrix(panel, selected));
            VoxelShape shape = selected == null
                    ? (panel instanceof UltraPanelBlockEntity ultra ? ultra.bodyShape()
                    : StockPanelSupport.bodyShape(panel)) : selected.getVoxelShape();
            VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.lines());
            // Each box of a multi-box shape is stroked separately, in black at 0.4 alpha.
            for (AABB box : shape.toAabbs()) {
                LevelRenderer.renderLineBox(pose, consumer, box, 0f, 0f, 0f, 0.4f);
            }
        } finally {
            pose.popPose();
        }
    }
}
