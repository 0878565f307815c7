/*
 * Caches the quads of each baked model, gathered from every face direction and then the unculled
 * set, along with a flattened Mesh built from those quads. mesh calls quads, so the first call
 * fills both caches, and both use weak keys so an entry goes away once its model is no longer
 * referenced elsewhere.
 */
package dev.ralvebex.client;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/** Per-model cache of a model's quads and flattened vertex data. Weak so models can unload. */
public final class ModelQuadCache {
  private static final Map<BakedModel, List<BakedQuad>> CACHE = new WeakHashMap<>();

  /** Flat per-vertex arrays: 8 floats per vertex (position xyz, uv, face normal xyz) plus the packed
   *  light and normal ints of each vertex, in quad order. */
  public record Mesh(float[] vertices, int[] lights, int[] normals) {}
  private static final java.util.Map<net.minecraft.client.resources.model.BakedModel, Mesh> MESHES = new java.util.WeakHashMap<>();
  public static Mesh mesh(net.minecraft.client.resources.model.BakedModel model) { return MESHES.computeIfAbsent(model, query -> {
    // Each vertex takes 8 ints of quad data, so this counts the vertices across all quads before
    // the arrays are sized.
    var quads = quads(query); int n = 0; for (var quad : quads) n += quad.getVertices().length / 8;
    float[] vertices = new float[n * 8]; int[] lights = new int[n], normals = new int[n]; int vertex = 0;
    for (var quad : quads) { int[] data = quad.getVertices(); var normal = quad.getDirection().getNormal();
      // o is the float offset of the current vertex in the output array, advanced by 8 per vertex.
      for (int i = 0; i < data.length; i += 8) { int o = vertex * 8;
        vertices[o] = Float.intBitsToFloat(data[i]); vertices[o+1] = Float.intBitsToFloat(data[i+1]);
        // Ints 0 to 2 give the position and 4 to 5 the uv, int 3 is not copied, and the normal
        // floats come from the quad's face direction rather than from each vertex.
        vertices[o+2] = Float.intBitsToFloat(data[i+2]); vertices[o+3] = Float.intBitsToFloat(data[i+4]);
        vertices[o+4] = Float.intBitsToFloat(data[i+5]); vertices[o+5] = normal.getX(); vertices[o+6] = normal.getY();
        // Ints 6 and 7 are kept unchanged as the packed light and packed normal.
        vertices[o+7] = normal.getZ(); lights[vertex] = data[i+6]; normals[vertex] = data[i+7]; vertex++; } }
    return new Mesh(vertices, lights, normals); }); }
  private ModelQuadCache() {}
  public static List<BakedQuad> quads(BakedModel model) { return CACHE.computeIfAbsent(model, m -> {
    // Resetting the seed to 42 before every getQuads call makes models with random variants return
    // the same quads on each build.
    var out = new java.util.ArrayList<BakedQuad>(); var rand = RandomSource.create(42L);
    for (var face : Direction.values()) { rand.setSeed(42L); out.addAll(m.getQuads(null, face, rand)); }
    rand.setSeed(42L); out.addAll(m.getQuads(null, null, rand)); return List.copyOf(out); }); }
}
