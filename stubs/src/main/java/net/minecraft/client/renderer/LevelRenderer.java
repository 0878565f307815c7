// Stand-in for Minecraft's LevelRenderer: the static box helpers, which feed their vertices to the consumer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    // Corner index bits: 1 = max x, 2 = max y, 4 = max z.
    private static final int[] EDGES = {0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7};
    private static final int[] STRIP = {0, 0, 1, 2, 0, 4, 1, 5, 3, 7, 2, 6, 4, 5, 6, 6};

    /** Twelve edges as line pairs, each vertex with the edge direction as its normal. */
    public static void renderLineBox(PoseStack pose, VertexConsumer out, AABB box, float r, float g, float b, float a) {
        for (int i = 0; i < EDGES.length; i += 2) {
            float[] p = corner(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, EDGES[i]);
            float[] q = corner(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, EDGES[i + 1]);
            float nx = Math.signum(q[0] - p[0]), ny = Math.signum(q[1] - p[1]), nz = Math.signum(q[2] - p[2]);
            out.addVertex(pose.last(), p[0], p[1], p[2]).setColor(r, g, b, a).setNormal(pose.last(), nx, ny, nz);
            out.addVertex(pose.last(), q[0], q[1], q[2]).setColor(r, g, b, a).setNormal(pose.last(), nx, ny, nz);
        }
    }

    /** A triangle strip over all six faces, its first and last vertex doubled so boxes chain. */
    public static void addChainedFilledBoxVertices(PoseStack pose, VertexConsumer out, double minX, double minY, double minZ,
                                                   double maxX, double maxY, double maxZ, float r, float g, float b, float a) {
        for (int index : STRIP) {
            float[] p = corner(minX, minY, minZ, maxX, maxY, maxZ, index);
            out.addVertex(pose.last(), p[0], p[1], p[2]).setColor(r, g, b, a);
        }
    }

    private static float[] corner(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int bits) {
        return new float[]{(float) ((bits & 1) != 0 ? maxX : minX), (float) ((bits & 2) != 0 ? maxY : minY), (float) ((bits & 4) != 0 ? maxZ : minZ)};
    }
}
