/*
 * Wraps a shared buffer source so anything rendered through it lands in one translucent
 * block-sheet layer with every vertex alpha scaled down, for drawing a see-through preview.
 * Callers render into it as into any MultiBufferSource and then call flush, which ends only that
 * one layer's batch in the wrapped source.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

/**
 * Draws whatever is asked of it as a see-through ghost: every render type goes into one translucent
 * layer, with the alpha lowered.
 */
public final class GhostBuffers implements MultiBufferSource {
    /**
     * The alpha multiplier: an opaque 255 becomes round(114.75) = 115.
     */
    private static final float ALPHA = 0.45f;
    private final MultiBufferSource.BufferSource buffers;

    public GhostBuffers(MultiBufferSource.BufferSource buffers) {
        this.buffers = buffers;
    }

    @Override public VertexConsumer getBuffer(RenderType type) {
        // The requested type is ignored, so solid, cutout and translucent geometry all end up in
        // the same blended layer.
        return wrap(buffers.getBuffer(layer()));
    }

    public void flush() {
        // Call this after drawing; until then the ghost geometry waits in the shared batch with
        // whatever else uses that layer.
        buffers.endBatch(layer());
    }

    public static RenderType layer() {
        return Sheets.translucentCullBlockSheet();
    }

    /** Passes every vertex through with its alpha scaled down. */
    public static VertexConsumer wrap(VertexConsumer consumer) {
        // Only colour is altered; each setter forwards to the real consumer and returns the
        // wrapper, so chained calls keep passing through it.
        return new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { consumer.addVertex(x, y, z); return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { consumer.setColor(r, g, b, Math.round(a * ALPHA)); return this; }
            @Override public VertexConsumer setUv(float u, float v) { consumer.setUv(u, v); return this; }
            @Override public VertexConsumer setUv1(int u, int v) { consumer.setUv1(u, v); return this; }
            @Override public VertexConsumer setUv2(int u, int v) { consumer.setUv2(u, v); return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { consumer.setNormal(x, y, z); return this; }
        };
    }
}
