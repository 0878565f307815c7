// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; nothing is drawn, but the batching source keeps what reached it this frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * The game's batching buffer source. Stand-in: instead of drawing, it keeps the vertices (per render type, with
     * their colour) and the text that reached it since the frame began (GameRenderer.render begins each frame).
     */
    class BufferSource implements MultiBufferSource {
        private final List<Vertex> vertices = new ArrayList<>();
        private final List<String> text = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                private Vertex last;
                @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(last = new Vertex(type, x, y, z)); return this; }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { if (last != null) last.color = new int[]{r, g, b, a}; return this; }
                // UV, lightmap, overlay and normal are ignored, so a Vertex holds only its render
                // type, position and colour.
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setUv1(int u, int v) { return this; }
                @Override public VertexConsumer setUv2(int u, int v) { return this; }
                @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }

        /**
         * Empty here, while Minecraft's draws the pending batches and ends them, but this keeps
         * every vertex until beginFrame.
         */
        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }

        /** Stand-in: forgets what the last frame drew. */
        public void beginFrame() {
            vertices.clear();
            text.clear();
        }

        /** Stand-in: the vertices drawn this frame, in order. */
        public List<Vertex> vertices() {
            return vertices;
        }

        /** Stand-in: the strings drawn this frame (Font.drawInBatch), in order. */
        public List<String> text() {
            return text;
        }

        /** Stand-in: Font.drawInBatch hands its string here. */
        public void addText(String line) {
            text.add(line);
        }

        /** Stand-in: one drawn vertex; color is r, g, b, a (0..255), white when never set. */
        public static final class Vertex {
            public final RenderType type;
            public final float x, y, z;
            public int[] color = {255, 255, 255, 255};

            Vertex(RenderType type, float x, float y, float z) {
                this.type = type;
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }
    }
}
