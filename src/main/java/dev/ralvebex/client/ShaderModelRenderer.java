/*
 * Writes a baked model's cached vertex data straight into a vertex buffer, transforming each
 * vertex by the current pose. ModelQuadCache supplies a flat float array plus parallel per-vertex
 * packed normals and baked light values. A per-thread pair of scratch vectors means no objects are
 * allocated per vertex.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;

import org.joml.Vector3f;

public final class ShaderModelRenderer {
    private static final class Scratch {
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private ShaderModelRenderer() {
    }

    public static void draw(BakedModel model, PoseStack pose, RenderType type, int light, int color, MultiBufferSource source) {
        // Plain solid, translucent and cutout types are swapped for the matching block-sheet
        // types; any other type is used unchanged.
        RenderType layer = type == RenderType.solid() ? Sheets.solidBlockSheet()
                : type == RenderType.translucent() ? Sheets.translucentCullBlockSheet()
                : type == RenderType.cutout() || type == RenderType.cutoutMipped() ? Sheets.cutoutBlockSheet() : type;
        VertexConsumer consumer = source.getBuffer(layer);
        // The top byte is forced to 0xff, so any alpha the caller passes is ignored.
        int argb = 0xff000000 | color;
        ModelQuadCache.Mesh mesh = ModelQuadCache.mesh(model);
        float[] data = mesh.vertices();
        PoseStack.Pose p = pose.last();
        Scratch scratch = SCRATCH.get();
        Vector3f position = scratch.position;
        Vector3f normal = scratch.normal;
        // Each vertex occupies 8 floats: position (3), uv (2), normal (3).
        for (int i = 0, vertex = 0; i < data.length; i += 8, vertex++) {
            p.pose().transformPosition(data[i], data[i + 1], data[i + 2], position);
            int packed = mesh.normals()[vertex];
            // Prefer the packed signed-byte normal when present, otherwise fall back to the float normal.
            if ((packed & 0x00ffffff) != 0) {
                normal.set((byte) packed / 127f, (byte) (packed >> 8) / 127f, (byte) (packed >> 16) / 127f).mul(p.normal());
            } else {
                p.transformNormal(data[i + 5], data[i + 6], data[i + 7], normal);
            }
            // Block light (low 16 bits) and sky light (high 16 bits) each take the larger of the
            // passed and baked values. Example: light 0x00F00020 with baked 0x00500080 gives
            // 0x00F00080.
            int baked = mesh.lights()[vertex];
            int combined = Math.max(light & 0x0000ffff, baked & 0x0000ffff)
                    | Math.max(light >>> 16 & 0x0000ffff, baked >>> 16 & 0x0000ffff) << 16;
            consumer.addVertex(position.x, position.y, position.z, argb, data[i + 3], data[i + 4],
                    OverlayTexture.NO_OVERLAY, combined, normal.x, normal.y, normal.z);
        }
    }
}
