/*
 * Turns the upward-facing quads of a skin's block model into flat vertex data laid on each panel
 * surface, and draws that data or a GUI preview. mesh picks a model for each surface from its
 * joined sides and takes that model's cached source polygons. It cuts each polygon into width and
 * depth segments with clip and stores nine floats per vertex through vertex. render replays those
 * floats into a VertexConsumer. Source polygons are cached per model in a weak map that both mesh
 * and preview fill.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvebex.panel.PanelSurface;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.panel.AbstractPanelBlock;
import moth.boxxed.panels.api.panel.skin.ClientSkin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Builds panel surface meshes from the upward-facing quads of a skin's block model,
 * clipped into segments that fit each surface's width and depth.
 */
final class SkinSurfaceRenderer {
    /**
     * Corner of a source polygon: x and z are model-space horizontal coordinates, u and v are
     * atlas texture coordinates.
     */
    private record Point(float x, float z, float u, float v) {
        /**
         * Interpolates all four values linearly; t = 0 gives this point and t = 1 gives b.
         */
        Point lerp(Point b, float t) {
            return new Point(x+(b.x-x)*t, z+(b.z-z)*t, u+(b.u-u)*t, v+(b.v-v)*t);
        }
    }
    /**
     * One upward-facing quad. height is the mean y of its corners and only decides layer order,
     * since mesh puts every layer a tiny offset above the surface instead of at this height.
     */
    private record Source(List<Point> points, float height, boolean tinted) {}
    /**
     * Moves the source range [source, source+length] on one axis so it starts at target, letting
     * parts of a one-block model cover a surface of another length.
     */
    private record Segment(float target, float source, float length) {}
    /**
     * Weak keys let an entry go once its model is no longer reachable elsewhere.
     */
    private static final Map<BakedModel, List<Source>> SOURCES = new WeakHashMap<>();

    /**
     * Built vertex data together with the inputs it came from, so mesh can return it unchanged
     * when nothing differs.
     */
    static final class Mesh {
        final ClientSkin skin; final PanelTextureRenderer.Surface[] surfaces;
        final BakedModel[] models; final float[] vertices;
        Mesh(ClientSkin skin, PanelTextureRenderer.Surface[] surfaces,
                BakedModel[] models, float[] vertices) {
            this.skin = skin; this.surfaces = surfaces; this.models = models; this.vertices = vertices;
        }
    }
    /**
     * Joined left and right gives CENTER, only left gives LEFT, only right gives RIGHT, and
     * neither gives SINGLE.
     */
    private static AbstractPanelBlock.Shape shape(PanelTextureRenderer.Surface s) {
        return s.left() ? s.right() ? AbstractPanelBlock.Shape.CENTER : AbstractPanelBlock.Shape.LEFT
                : s.right() ? AbstractPanelBlock.Shape.RIGHT : AbstractPanelBlock.Shape.SINGLE;
    }
    /**
     * Reuses old only when the skin and the surfaces array are the same objects and every surface
     * still resolves to the same model; any difference rebuilds all the data.
     */
    static Mesh mesh(Mesh old, ClientSkin skin, PanelTextureRenderer.Surface[] surfaces) {
        if (old != null && old.skin == skin && old.surfaces == surfaces) {
            boolean same = true;
            for (int i = 0; i < surfaces.length; i++) if (old.models[i] != skin.getBlockModel(shape(surfaces[i]))) {
                same = false;
                break;
            }
            if (same) return old;
        }
        BakedModel[] models = new BakedModel[surfaces.length]; FloatArrayList data = new FloatArrayList();
        for (int i=0;i<surfaces.length;i++) {
            PanelTextureRenderer.Surface s=surfaces[i]; models[i]=skin.getBlockModel(shape(s));
            List<Source> sources = SOURCES.computeIfAbsent(models[i], SkinSurfaceRenderer::sources);
            int layer = 0;
            for (Source source : sources) {
                // Layers count in the sorted order of sources, so the first sits 0.000025 above
                // the surface and each later one 0.000025 higher, keeping coplanar layers on
                // distinct planes in that order.
                layer++; float offset = layer * 0.000025f;
                // Width seams are removed only when this surface uses the same model as the SINGLE
                // shape; depth seams are always removed.
                for (Segment x : segments(s.width(), s.left(), s.right(),
                        models[i] == skin.getBlockModel(AbstractPanelBlock.Shape.SINGLE))) {
                    for (Segment z : segments(s.depth(), s.top(), s.bottom(), true)) {
                        // Four clips cut the polygon down to the segment's source rectangle, x in
                        // [x.source, x.source+length] and z in [z.source, z.source+length].
                        List<Point> p = clip(source.points, 0, x.source, true);
                        p = clip(p, 0, x.source+x.length, false);
                        p = clip(p, 1, z.source, true);
                        p = clip(p, 1, z.source+z.length, false);
                        // Clipping can leave nothing, a point or a line; those pieces are dropped.
                        if (p.size()<3) continue;
                        // Four corners go out as one quad. Other polygons are fanned from the
                        // first corner, and each triangle is written as a quad with its last
                        // corner repeated, so the data stays in groups of four.
                        if (p.size()==4) for (Point v:p) vertex(data,s,v,x,z,offset,source.tinted);
                        else for (int n=1;n<p.size()-1;n++) {
                            vertex(data,s,p.getFirst(),x,z,offset,source.tinted);
                            vertex(data,s,p.get(n),x,z,offset,source.tinted);
                            vertex(data,s,p.get(n+1),x,z,offset,source.tinted);
                            vertex(data,s,p.get(n+1),x,z,offset,source.tinted);
                        }
                    }
                }
            }
        }
        return new Mesh(skin,surfaces,models,data.toFloatArray());
    }
    /**
     * Splits a length into two parts, the first rounded down to a 1/16 grid at half the length.
     * For 1.5, first = floor(12)/16 = 0.75 and last = 0.75; for 0.9, first = 7/16 and last =
     * 0.4625.
     */
    private static Segment[] segments(float length, boolean firstJoined, boolean lastJoined, boolean removeSeam) {
        float first = (float)Math.floor(length*8f)/16f, last = length-first;
        // An unjoined length of about one block or more, without seam removal, uses the full 0..1
        // source once.
        if (!removeSeam && !firstJoined && !lastJoined && length>=1f-1e-5f)
            return new Segment[]{new Segment(0f,0f,1f)};
        // A joined end with seam removal skips 2/16 of the source. With both ends joined and
        // length 1, source 0.125..0.625 lands at 0 and 0.375..0.875 lands at 0.5.
        float a = removeSeam && firstJoined ? .125f : 0f, b = removeSeam && lastJoined ? .875f : 1f;
        return new Segment[]{new Segment(0f,a,first),new Segment(first,b-last,last)};
    }
    private static List<Source> sources(BakedModel model) {
        // Identity set, so a quad that appears in both the UP list and the unculled list is used
        // once.
        ArrayList<Source> list = new ArrayList<>(); Set<BakedQuad> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : new Direction[]{Direction.UP, null}) {
            // Reseeding gives both lookups the same seed 42.
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, direction, random)) {
                if (quad.getDirection()!=Direction.UP || !seen.add(quad)) continue;
                // Each of the four vertices spans stride ints. Ints 0 to 2 hold the position and 4
                // to 5 hold u and v, all read back from their float bits.
                int[] raw = quad.getVertices(); int stride = raw.length/4;
                ArrayList<Point> points=new ArrayList<>(4); float height=0f;
                for (int i=0;i<4;i++) {
                    int base=i*stride;
                    points.add(new Point(Float.intBitsToFloat(raw[base]),
                            Float.intBitsToFloat(raw[base+2]), Float.intBitsToFloat(raw[base+4]),
                            Float.intBitsToFloat(raw[base+5])));
                    height += Float.intBitsToFloat(raw[base+1])/4f;
                }
                list.add(new Source(List.copyOf(points),height,quad.isTinted()));
            }
        }
        // A model with no upward quads falls back to a unit square covering the whole particle
        // sprite, untinted at height 0.
        if (list.isEmpty()) {
            TextureAtlasSprite s = model.getParticleIcon();
            list.add(new Source(List.of(new Point(0,0,s.getU0(),s.getV0()),new Point(0,1,s.getU0(),s.getV1()),
                    new Point(1,1,s.getU1(),s.getV1()),new Point(1,0,s.getU1(),s.getV0())),0,false));
        }
        // Lowest first, and untinted before tinted at equal height; mesh and preview both draw in
        // this order.
        list.sort(Comparator.comparingDouble(Source::height).thenComparing(Source::tinted));
        return List.copyOf(list);
    }
    /** Draws the single-shape skin as a flat square in the GUI. */
    static void preview(GuiGraphics g, ClientSkin skin, int x, int y, int size, int tint) {
        BakedModel model = skin.getBlockModel(AbstractPanelBlock.Shape.SINGLE);
        List<Source> sources = SOURCES.computeIfAbsent(model, SkinSurfaceRenderer::sources);
        Matrix4f matrix = g.pose().last().pose();
        RenderType layer = RenderType.text(TextureAtlas.LOCATION_BLOCKS);
        g.enableScissor(x, y, x+size, y+size);
        try {
            VertexConsumer out = g.bufferSource().getBuffer(layer);
            for (Source source : sources) {
                int color = source.tinted ? tint : 0xFFFFFF;
                for (Point point : source.points) {
                    // Model x maps to screen x and model z to screen y, scaled by size, with
                    // corners sent four at a time in stored order.
                    out.addVertex(matrix, x+point.x*size, y+point.z*size, 0)
                            .setColor(0xFF000000|color).setUv(point.u, point.v).setLight(LightTexture.FULL_BRIGHT);
                }
            }
            // Flushed while the scissor is still on, so the buffered quads are clipped to the
            // square before finally removes it.
            g.flush();
        } finally {
            g.disableScissor();
        }
    }
    /**
     * Keeps the part of a polygon on one side of the line axis = value. lower keeps coordinates >=
     * value and otherwise <= value, each within 1e-6. It walks every edge from previous to next,
     * adding the crossing point when the side changes and each inside point. An empty polygon
     * comes back as is.
     */
    private static List<Point> clip(List<Point> polygon, int axis, float value, boolean lower) {
        if (polygon.isEmpty()) return polygon;
        ArrayList<Point> out = new ArrayList<>(polygon.size()+1);
        Point previous = polygon.getLast(); float prev = (axis==0?previous.x:previous.z)-value;
        boolean prevInside = lower ? prev>=-1e-6f : prev<=1e-6f;
        for (Point next : polygon) {
            float dist=(axis==0?next.x:next.z)-value;
            boolean inside=lower?dist>=-1e-6f:dist<=1e-6f;
            // t = prev/(prev-dist) marks where the edge meets the line; prev 0.2 and dist -0.3
            // give t = 0.4. Edges with nearly equal distances are skipped so the division never
            // runs near zero.
            if (inside!=prevInside && Math.abs(prev-dist)>1e-6f) out.add(previous.lerp(next, prev/(prev-dist)));
            if (inside) out.add(next);
            previous=next; prev=dist; prevInside=inside;
        }
        return out;
    }
    private static void vertex(FloatArrayList data, PanelTextureRenderer.Surface surface, Point vertex,
            Segment x, Segment z, float offset, boolean tinted) {
        PanelSurface frame = surface.frame();
        // Shifts the point from its source range to its target position, raises it by offset, then
        // maps the surface-local coordinates into block space.
        Vec3 pos = frame.toBlock(new Vec3(x.target+vertex.x-x.source,offset,z.target+vertex.z-z.source));
        // Nine floats per vertex: position, u, v, the frame normal and a 1 or 0 tint flag. render
        // reads this same layout.
        data.add((float)pos.x); data.add((float)pos.y); data.add((float)pos.z);
        data.add(vertex.u); data.add(vertex.v);
        data.add((float)frame.normal().x); data.add((float)frame.normal().y); data.add((float)frame.normal().z);
        data.add(tinted ? 1 : 0);
    }
    static void render(Mesh mesh, PoseStack pose, VertexConsumer out, int light, int overlay, int tint) {
        float[] d=mesh.vertices; PoseStack.Pose p=pose.last();
        for (int i=0;i<d.length;i+=9) {
            // Flagged vertices take the tint colour and the rest take white; alpha is always 255.
            int color=d[i+8]!=0?tint:0xFFFFFF;
            out.addVertex(p.pose(),d[i],d[i+1],d[i+2]).setColor(color>>16&255,color>>8&255,color&255,255)
               .setUv(d[i+3],d[i+4]).setOverlay(overlay).setLight(light).setNormal(p,d[i+5],d[i+6],d[i+7]);
        }
    }
}
