// Stand-in for Create's KineticBlockEntityRenderer: a block entity renderer that hands each render to renderSafe.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(T be, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // renderSafe is always called here, whereas Create's renderer skips it where Flywheel
        // visuals draw the block.
        renderSafe(be, partialTicks, pose, buffers, light, overlay);
    }

    protected void renderSafe(T be, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }

    // Degrees added to a shaft's angle at this position; plain shafts need none.
    public static float getRotationOffsetForPosition(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        // This is always 0, while Create's adds 22.5 degrees at alternate positions so
        // neighbouring cogs mesh.
        return 0;
    }

    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, Direction.Axis axis, float angle, int light) {
        return buffer.rotateCentered(angle, axis).light(light);
    }
}
