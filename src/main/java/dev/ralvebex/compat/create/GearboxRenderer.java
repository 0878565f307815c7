/*
 * Draws two half-shaft models, one on each face along the block's facing axis, each spun by its
 * own angle from the block entity. It uses the base kinetic renderer's rotation transform and the
 * solid render layer.
 */
package dev.ralvebex.compat.create;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public final class GearboxRenderer extends KineticBlockEntityRenderer<GearboxBlockEntity> {
    public GearboxRenderer(BlockEntityRendererProvider.Context context) { super(context); }

    @Override
    protected void renderSafe(GearboxBlockEntity box, float tick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Direction.Axis axis = box.getBlockState().getValue(GearboxBlock.FACING).getAxis();
        // The partial tick is added to whole game ticks, so the angle keeps advancing smoothly
        // between ticks.
        double time = (double) box.getLevel().getGameTime() + tick;
        // Only two of the six directions lie on the axis, so exactly two halves are drawn, and
        // each can turn at a different angle.
        for (Direction face : Direction.values()) if (face.getAxis() == axis) {
            // shaftAngle is in degrees, as the PI/180 conversion shows. The base renderer's
            // per-position offset is added before that conversion.
            float angle = (float)((box.shaftAngle(face, time) + getRotationOffsetForPosition(box, box.getBlockPos(), axis)) * Math.PI / 180.0);
            SuperByteBuffer model = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, box.getBlockState(), face);
            kineticRotationTransform(model, box, axis, angle, light).renderInto(pose, buffers.getBuffer(RenderType.solid()));
        }
    }
}
