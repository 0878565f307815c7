/*
 * Draws keyboard modules from raw vertex data, lowering each key while it is pressed. The first
 * render of a baked model flattens its quads into a Mesh that is cached per model. Each render
 * then reads every visible key's pressed state into a per-thread array and emits all vertices,
 * lowering y for vertices whose tint index names a pressed key. module.antique selects which of
 * the two models is drawn.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.KeyboardModule;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Baked quad cache for the keyboard models, with per-key press offsets. */
public final class KeyboardModels {
    /**
     * Index 0 is the standard keyboard and index 1 the antique one, as chosen in render.
     */
    private static final PreLoadedModel[] MODELS = {
            PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/keyboard/complete")),
            PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/antique_keyboard/complete"))
    };
    /**
     * Weak keys let a mesh be dropped once its baked model is no longer referenced elsewhere.
     */
    private static final Map<BakedModel, Mesh> CACHE = new WeakHashMap<>();
    /**
     * One array per thread, sized to KeyboardLayout.VISIBLE, so concurrent renders never share
     * press state.
     */
    private static final ThreadLocal<float[]> PRESS = ThreadLocal.withInitial(() -> new float[KeyboardLayout.VISIBLE]);

    public static void init() { }

    /**
     * data holds 8 floats per vertex, and keys holds one entry per vertex.
     */
    private record Mesh(float[] data, int[] keys) {}

    /** data: x,y,z,u,v,nx,ny,nz. keys holds each vertex's tint index, used as its key slot. */
    private static Mesh bake(BakedModel model) {
        var data = new FloatArrayList();
        var keys = new IntArrayList();
        // An identity set skips a quad that getQuads returns for more than one side. The null side
        // adds the quads that are never culled.
        var seen = Collections.<BakedQuad>newSetFromMap(new IdentityHashMap<>());
        var random = RandomSource.create(42);
        var sides = new ArrayList<Direction>(List.of(Direction.values()));
        sides.add(null);
        for (var side : sides) {
            // The seed is reset before each side so every getQuads call sees the same random
            // sequence.
            random.setSeed(42L);
            for (var q : model.getQuads(null, side, random)) {
                if (!seen.add(q)) continue;
                int[] raw = q.getVertices();
                // Each quad packs four vertices. Position is read from offsets 0 to 2 and UV from
                // offsets 4 and 5 of each vertex; the normal comes from the quad's facing, not
                // from the vertex.
                int stride = raw.length / 4;
                for (int v = 0; v < 4; v++) {
                    int i = v * stride;
                    data.add(Float.intBitsToFloat(raw[i]));
                    data.add(Float.intBitsToFloat(raw[i + 1]));
                    data.add(Float.intBitsToFloat(raw[i + 2]));
                    data.add(Float.intBitsToFloat(raw[i + 4]));
                    data.add(Float.intBitsToFloat(raw[i + 5]));
                    data.add(q.getDirection().getStepX());
                    data.add(q.getDirection().getStepY());
                    data.add(q.getDirection().getStepZ());
                    keys.add(q.getTintIndex());
                }
            }
        }
        return new Mesh(data.toFloatArray(), keys.toIntArray());
    }

    public static void render(KeyboardModule module, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay) {
        var model = MODELS[module.antique ? 1 : 0].get();
        var mesh = CACHE.computeIfAbsent(model, KeyboardModels::bake);
        var out = buffers.getBuffer(Sheets.cutoutBlockSheet());
        var frame = pose.last();
        var data = mesh.data;
        var presses = PRESS.get();
        // Evaluate each key's press state once, then lower the matching vertices.
        for (int key = 0; key < presses.length; key++) {
            // A pressed key drops by 0.01375 of a block, which is 0.22 of a pixel.
            presses[key] = module.pressed(KeyboardLayout.KEYS[key].code()) ? 0.01375F : 0F;
        }
        // i steps through 8 floats per vertex, while v counts vertices so that keys[v] lines up
        // with them.
        for (int i = 0, v = 0; i < data.length; i += 8, v++) {
            int k = mesh.keys[v];
            // Negative tint indices and indices of VISIBLE or above are drawn unpressed.
            float press = k >= 0 && k < KeyboardLayout.VISIBLE ? presses[k] : 0F;
            out.addVertex(frame.pose(), data[i], data[i + 1] - press, data[i + 2])
                    .setColor(255, 255, 255, 255).setUv(data[i + 3], data[i + 4])
                    .setLight(light).setOverlay(overlay)
                    .setNormal(frame, data[i + 5], data[i + 6], data[i + 7]);
        }
    }
}
