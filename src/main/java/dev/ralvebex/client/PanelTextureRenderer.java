/*
 * Renders the body of an UltraPanelBlockEntity. Baked quad arrays are cached per block entity and
 * rebuilt only when a signature changes; the signature covers this panel's and its six neighbours'
 * bounds, material and colour, and is checked at most once per game tick. Baking walks each face
 * not fully covered by a neighbour and splits it with TextureCrop into quads whose UVs depend on
 * which edges join. It also records each face's Surface for the skin mesh. At draw time, skins
 * outside the default and connected family go through SkinSurfaceRenderer on the block atlas;
 * everything else emits the baked quads into a connected-texture layer. flush ends these layers'
 * batches after block entities.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvebex.panel.PanelBounds;
import dev.ralvebex.panel.PanelConnections;
import dev.ralvebex.panel.PanelSurface;
import dev.ralvebex.panel.TextureCrop;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.api.panel.skin.ClientSkin;
import moth.boxxed.panels.api.panel.skin.PanelSkinsClientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector2i;

public final class PanelTextureRenderer {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dashpanels_ultra", "textures/block/panel/oak_connected.png");
    public static final RenderType LAYER = RenderType.entityCutoutNoCull(TEXTURE);

    /**
     * Ends the batches of every layer render uses at the after-block-entities stage, so the queued
     * panel geometry is drawn there; all four checks test that same stage.
     */
    public static void flush(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            Minecraft.getInstance().renderBuffers().bufferSource().endBatch(LAYER);
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            Minecraft.getInstance().renderBuffers().bufferSource().endBatch(SKIN_LAYER);
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            Minecraft.getInstance().renderBuffers().bufferSource().endBatch(KIPTI_SHELL);
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            for (RenderType layer : CONNECTED_LAYERS.values()) {
                Minecraft.getInstance().renderBuffers().bufferSource().endBatch(layer);
            }
        }
    }

    /**
     * Maps a skin id to the render type of its connected texture; the ids and texture names
     * differ, e.g. wood_dark uses dark_wood.
     */
    private static final Map<ResourceLocation, RenderType> CONNECTED_LAYERS = Map.of(
            key("wood_dark"), connected("dark_wood"),
            key("wood_light"), connected("light_wood"),
            key("wood_red"), connected("red_wood"),
            key("gray_metal"), connected("gray_metal"),
            key("charcoal_ribs"), connected("charcoal_ribs"),
            key("olive_enamel"), connected("olive_enamel"),
            key("cream_enamel"), connected("cream_enamel"));
    private static ResourceLocation key(String path) {
        return ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", path);
    }
    private static RenderType connected(String name) {
        return RenderType.entityCutoutNoCull(key("textures/block/panel/" + name + "_connected.png"));
    }
    private static final ResourceLocation VESPER = key("gray_metal");
    private static final ResourceLocation DEFAULT = PanelType.DEFAULT.defaultSkin;
    /**
     * Panels using this material bake their east, west and north faces into a separate shell
     * array.
     */
    private static final ResourceLocation KIPTI = ResourceLocation.fromNamespaceAndPath("dashpanels", "kipti");
    private static final RenderType KIPTI_SHELL = connected("kipti_shell");

    /** Layer for skin meshes drawn against the block atlas. */
    private static final RenderType SKIN_LAYER = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    /** One exposed panel face with its size in blocks and which edges join a neighbour. */
    record Surface(PanelSurface frame, float width, float depth,
            boolean left, boolean right, boolean top, boolean bottom) {}
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Weak keys let an entry go once its block entity is otherwise unreachable; invalidate drops
     * an entry so the next render rebakes.
     */
    private static final Map<UltraPanelBlockEntity, Cached> CACHE = new WeakHashMap<>();

    private static final class Cached {
        /**
         * MIN_VALUE never matches a real game time, and built also forces the first bake.
         */
        long tick = Long.MIN_VALUE;
        int signature;
        boolean built;
        float[] vertices;
        float[] kiptiShell;
        /** Exposed faces collected during baking, used to build the skin mesh. */
        Surface[] surfaces;
        /** Skin geometry built from the surfaces. */
        SkinSurfaceRenderer.Mesh skinMesh;
    }

    public static void invalidate(UltraPanelBlockEntity panel) {
        CACHE.remove(panel);
    }

    private PanelTextureRenderer() {
    }

    public static void render(UltraPanelBlockEntity panel, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        Cached cached = CACHE.computeIfAbsent(panel, b -> new Cached());
        long tick = panel.getLevel().getGameTime();
        // The neighbour signature is checked at most once per game tick.
        if (!cached.built || cached.tick != tick) {
            // The hash combines bounds, material and the low 24 colour bits (alpha ignored); each
            // neighbour adds the same term, or 0 if it is not a panel.
            int signature = 31 * (31 * panel.bounds().hashCode() + material(panel).hashCode()) + (panel.skinColor & 0xFFFFFF);
            for (Direction face : DIRECTIONS) {
                BlockPos pos = panel.getBlockPos().relative(face);
                // Neighbours in unloaded chunks count as 0, so their loading later changes the
                // signature and triggers a rebake.
                BlockEntity neighbor = panel.getLevel().hasChunkAt(pos) ? panel.getLevel().getBlockEntity(pos) : null;
                signature = 31 * signature + (neighbor instanceof UltraPanelBlockEntity other
                        ? 31 * (31 * other.bounds().hashCode() + material(other).hashCode())
                                + (other.skinColor & 0xFFFFFF)
                        : 0);
            }
            // Re-bake only when this panel or one of its neighbours changed.
            if (!cached.built || signature != cached.signature) {
                cached.vertices = bake(panel, cached);
                cached.signature = signature;
                cached.built = true;
            }
            cached.tick = tick;
        }

        ClientSkin skin = panel.skin == null ? null : PanelSkinsClientManager.MAP.get(panel.skin);
        // Native skins are those with a client skin entry that are neither the default nor in the
        // connected family.
        boolean nativeSkin = skin != null && !material(panel).equals(PanelType.DEFAULT.defaultSkin) && !CONNECTED_LAYERS.containsKey(panel.skin);
        // The colour applies only when the skin declares itself tintable; 0xFFFFFF leaves the
        // texture unchanged.
        int tint = skin != null && skin.tintable().orElse(false) ? panel.skinColor : 0xFFFFFF;
        if (nativeSkin) {
            // The mesh call gets the previous mesh and the surfaces from the latest bake.
            cached.skinMesh = SkinSurfaceRenderer.mesh(cached.skinMesh, skin, cached.surfaces);
            SkinSurfaceRenderer.render(cached.skinMesh, pose, buffers.getBuffer(SKIN_LAYER), light, overlay, tint);
            // For native skins the baked vertices are skipped, but a KIPTI shell is still drawn on
            // top.
            if (cached.kiptiShell != null) emit(cached.kiptiShell, pose, buffers.getBuffer(KIPTI_SHELL), light, overlay, tint);
            return;
        }
        // Skin ids missing from the connected map fall back to the oak connected layer.
        VertexConsumer out = buffers.getBuffer(panel.skin == null ? LAYER
                : CONNECTED_LAYERS.getOrDefault(panel.skin, LAYER));
        emit(cached.vertices, pose, out, light, overlay, tint);
        if (cached.kiptiShell != null) emit(cached.kiptiShell, pose, out, light, overlay, tint);
    }

    private static void emit(float[] data, PoseStack pose, VertexConsumer out, int light, int overlay, int tint) {
        // Each quad is 4 vertices of 8 floats: position, uv, normal.
        PoseStack.Pose p = pose.last();
        // Each quad takes 32 floats, so q advances one quad per step.
        for (int q = 0; q < data.length; q += 32) {
            for (int n = 0; n < 4; n++) {
                int i = q + n * 8;
                float u = data[i + 3];
                float v = data[i + 4];
                out.addVertex(p.pose(), data[i], data[i + 1], data[i + 2])
                        .setColor(tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF, 255)
                        .setUv(u, v).setOverlay(overlay)
                        .setLight(light).setNormal(p, data[i + 5], data[i + 6], data[i + 7]);
            }
        }
    }

    private static boolean covered(UltraPanelBlockEntity panel, Direction face) {
        // A face counts as covered only when the touching neighbour's bounds span this panel's on
        // both axes across that face; for an X face, those are Y and Z.
        if (!PanelConnections.touching(panel.getLevel(), panel.getBlockPos(), face)) return false;
        UltraPanelBlockEntity other = (UltraPanelBlockEntity) panel.getLevel().getBlockEntity(
                panel.getBlockPos().relative(face));
        PanelBounds a = panel.bounds();
        PanelBounds b = other.bounds();
        return switch (face.getAxis()) {
            case X -> b.minY() <= a.minY() && b.maxY() >= a.maxY()
                    && b.minZ() <= a.minZ() && b.maxZ() >= a.maxZ();
            case Y -> b.minX() <= a.minX() && b.maxX() >= a.maxX()
                    && b.minZ() <= a.minZ() && b.maxZ() >= a.maxZ();
            case Z -> b.minX() <= a.minX() && b.maxX() >= a.maxX()
                    && b.minY() <= a.minY() && b.maxY() >= a.maxY();
        };
    }

    /** The panel's skin, or the default skin when none is set. */
    private static ResourceLocation material(UltraPanelBlockEntity panel) {
        return panel.skin == null ? DEFAULT : panel.skin;
    }

    private static boolean joined(UltraPanelBlockEntity panel, Direction face, Direction edge) {
        if (!PanelConnections.seamless(panel, face, edge)) return false;
        UltraPanelBlockEntity other = (UltraPanelBlockEntity) panel.getLevel().getBlockEntity(panel.getBlockPos().relative(edge));
        ResourceLocation a = material(panel);
        ResourceLocation b = material(other);
        // Outside VESPER, edges join only when both material and RGB colour match.
        if (!VESPER.equals(a) && !VESPER.equals(b)) return a.equals(b) && (panel.skinColor & 0xFFFFFF) == (other.skinColor & 0xFFFFFF);
        // Vesper alone has a distinct trim: it continues only against the default/connected family.
        return usesStandardRim(a) && usesStandardRim(b);
    }

    private static boolean usesStandardRim(ResourceLocation material) {
        // The standard rim is the default skin or any connected-family skin.
        return DEFAULT.equals(material) || CONNECTED_LAYERS.containsKey(material);
    }

    private static float[] bake(UltraPanelBlockEntity panel, Cached cached) {
        FloatArrayList data = new FloatArrayList();
        ArrayList<Surface> surfaces = new ArrayList<>();
        FloatArrayList shell = KIPTI.equals(material(panel)) ? new FloatArrayList() : null;
        for (Direction face : DIRECTIONS) {
            if (!covered(panel, face)) {
                PanelSurface frame = panel.surface(face);
                // Snaps the face's tangent vectors to directions; -u/+u give the left and right
                // edges, and -v/+v give the top and bottom.
                Direction u = Direction.getNearest(frame.u().x, frame.u().y, frame.u().z);
                Direction v = Direction.getNearest(frame.v().x, frame.v().y, frame.v().z);
                boolean left = joined(panel, face, u.getOpposite());
                boolean right = joined(panel, face, u);
                boolean top = joined(panel, face, v.getOpposite());
                boolean bottom = joined(panel, face, v);
                // On KIPTI panels the east, west and north faces go to the shell mesh.
                boolean shellFace = shell != null && (face == Direction.EAST || face == Direction.WEST
                        || face == Direction.NORTH);
                // Shell faces are left out of surfaces, so the skin mesh never covers them.
                if (!shellFace) {
                    Vector2i size = PanelSurface.size(face, panel.bounds());
                    // Sizes are in pixels, so 8 becomes 0.5 blocks.
                    surfaces.add(new Surface(frame, size.x / 16f, size.y / 16f, left, right, top, bottom));
                }
                FloatArrayList vertices = shellFace ? shell : data;
                var xs = TextureCrop.axis(panel.inset(u.getOpposite()), panel.inset(u), left, right, true);
                var ys = TextureCrop.axis(panel.inset(v.getOpposite()), panel.inset(v), top, bottom, false);
                for (var x : xs) for (var y : ys) {
                    // Zero-length segments would make degenerate quads, so they are skipped.
                    if (x.length() == 0 || y.length() == 0) continue;
                    float x0 = x.offset() / 16f, z0 = y.offset() / 16f;
                    float x1 = (x.offset() + x.length()) / 16f, z1 = (y.offset() + y.length()) / 16f;
                    // U is scaled over 48 pixels and V over 16, e.g. textureStart 16 with length
                    // 16 gives u from 1/3 to 2/3.
                    float u0 = x.textureStart() / 48f, v0 = y.textureStart() / 16f;
                    float u1 = (x.textureStart() + x.length()) / 48f, v1 = (y.textureStart() + y.length()) / 16f;
                    // The corners go x0z0, x0z1, x1z1, x1z0, forming one quad in the order emit
                    // reads them.
                    vertex(vertices, frame, x0, z0, u0, v0); vertex(vertices, frame, x0, z1, u0, v1);
                    vertex(vertices, frame, x1, z1, u1, v1); vertex(vertices, frame, x1, z0, u1, v0);
                }
            }
        }
        // A null shell tells render there is nothing extra to draw.
        cached.kiptiShell = shell == null ? null : shell.toFloatArray();
        cached.surfaces = surfaces.toArray(Surface[]::new);
        return data.toFloatArray();
    }

    private static void vertex(FloatArrayList out, PanelSurface frame, float x, float z, float u, float v) {
        // Maps the face-local point, which lies on the face plane at y = 0, into block
        // coordinates.
        Vec3 p = frame.toBlock(new Vec3(x, 0, z));
        out.add((float) p.x); out.add((float) p.y); out.add((float) p.z);
        out.add(u); out.add(v);
        out.add((float) frame.normal().x); out.add((float) frame.normal().y); out.add((float) frame.normal().z);
    }
}
