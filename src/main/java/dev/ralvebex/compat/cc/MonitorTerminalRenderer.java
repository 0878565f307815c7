/*
 * Draws a monitor module's terminal in the world from the module's serialized screen bytes.
 * Monitors whose bytes are identical share one decoded and baked mesh through a 64-entry
 * access-ordered map, and each monitor keeps a small reference that is re-keyed only when the
 * module's revision changes. Baking runs the font renderer once into a collector that records
 * position, UV, colour and light for each vertex. Each frame replays those arrays under a pose
 * that fits the terminal into the module face, then adds the blinking cursor and the pointer
 * overlay.
 */
package dev.ralvebex.compat.cc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dan200.computercraft.client.render.RenderTypes;
import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;

import dev.ralvebex.client.ScreenSurface;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

public final class MonitorTerminalRenderer {
    /**
     * One decoded terminal and its baked arrays. The revision is Long.MIN_VALUE until the first
     * decode attempt and 0 afterwards, so a failed decode is not retried and leaves terminal null.
     */
    private static final class Cache {
        long revision = Long.MIN_VALUE;
        NetworkedTerminal terminal;
        /**
         * Five floats per vertex (x, y, z, u, v); colors and lights hold one entry per vertex in
         * the same order.
         */
        float[] vertices;
        int[] colors;
        int[] lights;
    }

    /**
     * Map key that compares screen bytes by content. The hash is computed once, so lookups do not
     * rehash the array.
     */
    private record Snapshot(byte[] bytes, int hash) {
        Snapshot(byte[] bytes) { this(bytes, Arrays.hashCode(bytes)); }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) { return other instanceof Snapshot s && Arrays.equals(bytes, s.bytes); }
    }

    /**
     * Access order means get refreshes an entry, and the least recently used entry is dropped as
     * soon as a 65th is added.
     */
    private static final Map<Snapshot, Cache> SHARED = new LinkedHashMap<>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Snapshot, Cache> e) {
            return size() > 64;
        }
    };

    /**
     * Per-monitor link into SHARED, kept in the module's clientScreenCache. Its revision follows
     * the module's, so the screen bytes are hashed only after the module changes.
     */
    private static final class Reference { long revision = Long.MIN_VALUE; Cache mesh; }

    private MonitorTerminalRenderer() {}

    public static void render(MonitorModule monitor, PoseStack pose, MultiBufferSource buffers) {
        ScreenSurface.background(monitor, pose, buffers);
        // Anything other than a Reference, such as null, is replaced by a fresh one whose
        // MIN_VALUE revision forces the lookup below.
        Reference ref = monitor.clientScreenCache instanceof Reference existing ? existing : new Reference();
        monitor.clientScreenCache = ref;
        if (ref.revision != monitor.revision()) {
            ref.revision = monitor.revision();
            Snapshot key = new Snapshot(monitor.screen());
            Cache shared = SHARED.get(key);
            if (shared == null) SHARED.put(key, shared = new Cache());
            ref.mesh = shared;
        }
        Cache cache = ref.mesh;
        if (cache.revision == Long.MIN_VALUE) {
            cache.revision = 0;
            // A decode error is logged once per distinct byte content, because the revision is
            // already 0 and later frames skip this block.
            try {
                cache.terminal = MonitorTerminalCodec.decode(monitor.screen());
            } catch (RuntimeException error) {
                cache.terminal = null;
                LoggerFactory.getLogger(MonitorTerminalRenderer.class)
                    .warn("Invalid terminal data for module {}", monitor.id(), error);
            }
            if (cache.terminal != null) bake(cache);
        }
        NetworkedTerminal terminal = cache.terminal;
        if (terminal == null) return;

        boolean upright = monitor instanceof DiskComputerModule;
        // Drawing area in block units: 8 by 6 sixteenths for disk computers and 9.2 by 5.2
        // otherwise.
        float areaW = (upright ? 8f : 9.2f) / 16f;
        float areaH = (upright ? 6f : 5.2f) / 16f;
        // Each cell is 6 by 9 font pixels. The smaller ratio keeps the aspect and fits both sides.
        // For example, a 51x19 terminal on a disk computer gives 0.5/306 ≈ 0.001634 and 0.375/171
        // ≈ 0.002193, so the width limits and scale is ≈ 0.001634.
        float scale = Math.min(areaW / (terminal.getWidth() * 6), areaH / (terminal.getHeight() * 9));
        float w = terminal.getWidth() * 6 * scale, h = terminal.getHeight() * 9 * scale;
        pose.pushPose();
        if (upright) {
            // Centres the scaled terminal in the area. The 180° turn about Y makes it face outward
            // on an upright face.
            pose.translate(.625f - (areaW - w) / 2f, .75f - (areaH - h) / 2f, .0575f);
            pose.mulPose(Axis.YP.rotationDegrees(180));
        } else {
            // Flat panels centre on x and z, sit slightly above the face, and turn -90° about X so
            // the text lies on top.
            pose.translate((.625f - w) / 2f, .13f, (.375f - h) / 2f);
            pose.mulPose(Axis.XP.rotationDegrees(-90));
        }
        // The negative Y scale flips the font renderer's downward-growing rows to world up.
        pose.scale(scale, -scale, scale);
        var out = buffers.getBuffer(RenderTypes.TERMINAL);
        float[] data = cache.vertices;
        Matrix4f matrix = pose.last().pose();
        int n = 0;
        // i steps five floats per vertex while n indexes the parallel colour and light arrays.
        for (int i = 0; i < data.length; i += 5) {
            out.addVertex(matrix, data[i], data[i + 1], data[i + 2])
                .setColor(cache.colors[n])
                .setUv(data[i + 3], data[i + 4])
                .setLight(cache.lights[n++]);
        }
        // Moves the cursor to the same depth as the baked foreground, which was emitted with a z
        // offset of 1.
        pose.translate(0, 0, 1);
        ClientLevel level = Minecraft.getInstance().level;
        // gameTime/6 changes parity every 6 ticks, so the cursor shows for 6 ticks and hides for
        // 6.
        if (level != null && (level.getGameTime() / 6 & 1) == 0 && FixedWidthFontRenderer.isCursorVisible(terminal)) {
            FixedWidthFontRenderer.drawCursor(FixedWidthFontRenderer.toVertexConsumer(pose, out), 0, 0, terminal);
        }
        // The pointer is drawn under the same pose so its projection matches the terminal surface.
        WorldComputerScreen.drawPointer(monitor, pose, buffers, terminal);
        pose.popPose();
    }

    /**
     * Background quads at z 0 and foreground at z 1 go into one collector, so the arrays hold
     * background first and text after it. finish is needed because the last vertex is otherwise
     * committed only when another begins.
     */
    private static void bake(Cache cache) {
        Collector collector = new Collector();
        var emitter = new FixedWidthFontRenderer.QuadEmitter(new Matrix4f(), collector);
        FixedWidthFontRenderer.drawTerminalBackground(emitter, 0, 0, cache.terminal, 0, 0, 0, 0);
        var foreground = new FixedWidthFontRenderer.QuadEmitter(new Matrix4f().translation(0, 0, 1), collector);
        FixedWidthFontRenderer.drawTerminalForeground(foreground, 0, 0, cache.terminal);
        collector.finish();
        cache.vertices = collector.vertices.toFloatArray();
        cache.colors = collector.colors.toIntArray();
        cache.lights = collector.lights.toIntArray();
    }

    /**
     * Buffers vertices in memory. A vertex is committed when the next addVertex starts or finish
     * runs, so setter calls after addVertex belong to it. Colour and light carry over to later
     * vertices unless set again.
     */
    private static final class Collector implements VertexConsumer {
        final FloatArrayList vertices = new FloatArrayList();
        final IntArrayList colors = new IntArrayList(), lights = new IntArrayList();
        float x, y, z, u, v;
        int color = 0xFFFFFFFF, light = LightTexture.FULL_BRIGHT;
        boolean started;

        void finish() {
            if (!started) return;
            vertices.add(x); vertices.add(y); vertices.add(z);
            vertices.add(u); vertices.add(v);
            colors.add(color);
            lights.add(light);
            started = false;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            finish();
            this.x = x; this.y = y; this.z = z;
            started = true;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs 0–255 components as ARGB.
            color = a << 24 | r << 16 | g << 8 | b;
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        /**
         * Packs the two light values into the single int that setLight takes, u in the low 16 bits
         * and v in the high 16.
         */
        @Override public VertexConsumer setUv2(int u, int v) { light = u & 0xFFFF | (v & 0xFFFF) << 16; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
