/*
 * Client side of signal wires: keeps the server's edge list for the current level, asks for it on
 * a timer, and draws wires, highlights and a HUD label while the wire item is in the main hand.
 * receive replaces the static edges and endpoint set and forwards signal rows to SignalWires. tick
 * clears that state whenever the client level object changes and sends view requests. render
 * combines the stored edges with the held item's selection, which selection parses and caches from
 * the item's custom data. scroll sends a cycle request while a selection exists.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.network.SignalWires;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3dc;

public final class SignalWireRenderer {
    /**
     * Each row holds packed source and target positions, a face index, and optionally the source
     * panel UUID, module and channel. ENDPOINTS holds both positions of every row so the looked-at
     * block can be checked quickly.
     */
    private static ListTag edges = new ListTag();
    private record Highlight(BlockPos pos, Direction face, boolean active) {}
    private static final LongOpenHashSet ENDPOINTS = new LongOpenHashSet();
    private static ClientLevel level;
    private static int ticks;
    private static CustomData lastData;
    private static SignalWires.Ref selected;
    private static String dimension = "";

    private static SignalWires.Ref selection() {
        Minecraft mc = Minecraft.getInstance();
        // A null result means there is no active selection, and every caller treats it that way.
        if (mc.player == null || mc.level == null || !mc.player.getMainHandItem().is(DashPanelsUltra.SIGNAL_WIRE.get())) return null;
        CustomData data = mc.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Re-parse the held item's selection only when its custom data changes.
        if (data != lastData) {
            // The check is by reference, so a new CustomData instance forces a reparse even when
            // its contents are equal.
            lastData = data;
            CompoundTag tag = data.copyTag();
            selected = tag.contains("signal_source") ? SignalWires.Ref.load(tag.getCompound("signal_source")) : null;
            dimension = tag.getString("signal_dimension");
        }
        // A selection from another dimension is hidden but stays cached, so it shows again on
        // return.
        return mc.level.dimension().location().toString().equals(dimension) ? selected : null;
    }

    public static void receive(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().toString().equals(tag.getString("dimension"))) return;
        // On a new level the item cache is also cleared so the selection is parsed again.
        if (level != mc.level) { level = mc.level; edges = new ListTag(); lastData = null; }
        // The list is copied so later changes to the packet tag can't alter the stored edges.
        edges = tag.getList("edges", Tag.TAG_COMPOUND).copy();
        // ENDPOINTS is rebuilt from scratch, so it always matches the current edges.
        ENDPOINTS.clear();
        for (Tag entry : edges) {
            CompoundTag row = (CompoundTag) entry;
            ENDPOINTS.add(row.getLong("source"));
            ENDPOINTS.add(row.getLong("target"));
        }
        // Signal rows are rewrapped with the dimension, a replace flag of true and the rows under
        // "rows" before going to acceptPower.
        CompoundTag power = new CompoundTag();
        power.putString("dimension", tag.getString("dimension"));
        power.putBoolean("replace", true);
        power.put("rows", tag.getList("signals", Tag.TAG_COMPOUND));
        SignalWires.acceptPower(mc.level, power);
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The reference check also catches leaving a world, when mc.level becomes null; all cached
        // state, including the tick counter, starts over.
        if (mc.level != level) { level = mc.level; edges = new ListTag(); ENDPOINTS.clear(); ticks = 0; lastData = null; selected = null; }
        if (mc.player == null || mc.level == null || mc.getConnection() == null) return;
        boolean held = mc.player.getMainHandItem().is(DashPanelsUltra.SIGNAL_WIRE.get());
        // Request the wire view once shortly after joining, then periodically while the wire is held.
        if (++ticks == 25 || (held && ticks % 40 == 1)) {
            CompoundTag tag = new CompoundTag();
            tag.putString("op", "signal_wire_view");
            UltraMessage.toServer(tag);
        }
    }

    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (Minecraft.getInstance().screen != null || selection() == null || event.getScrollDeltaY() == 0) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "signal_wire_cycle");
        // Only the sign of the delta matters: positive sends 1 and negative sends -1.
        tag.putInt("direction", event.getScrollDeltaY() > 0 ? 1 : -1);
        UltraMessage.toServer(tag);
        // Cancelling consumes the scroll so it isn't also handled by the game.
        event.setCanceled(true);
    }

    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        SignalWires.Ref ref = selection();
        if (ref == null || mc.screen != null || mc.options.hideGui) return;
        // Module "A" with channel "B" gives "A / B". Module "A" with an empty channel gives "A".
        // An empty module shows only the channel.
        String name = ref.module().isEmpty() ? ref.channel() : ref.module() + (ref.channel().isEmpty() ? "" : " / " + ref.channel());
        MutableComponent label = Component.translatable("gui.dashpanels_ultra.wire_channel", name);
        GuiGraphics g = event.getGuiGraphics();
        int width = g.guiWidth(), y = g.guiHeight() - 81;
        // The text is cut to the screen width minus 16 pixels, with a minimum of 1. The backing
        // box adds 4 pixels each side, and both are centered 81 pixels above the bottom.
        String shortLabel = mc.font.plainSubstrByWidth(label.getString(), Math.max(1, width - 16));
        int w = mc.font.width(shortLabel) + 8, x = (width - w) / 2;
        g.fill(x, y - 3, x + w, y + 11, 0xbb171a1d);
        g.drawString(mc.font, shortLabel, (width - mc.font.width(shortLabel)) / 2, y, 0xffffd447, true);
    }

    // Maps a point at a block position into world space, accounting for sub-levels.
    private static Vec3 world(BlockPos pos, Vec3 point) {
        ClientSubLevelAccess ship = SableCompanion.INSTANCE.getContainingClient(pos);
        return ship == null ? point : ship.renderPose().transformPosition(point);
    }

    private static void box(PoseStack pose, MultiBufferSource buffers, BlockPos pos, AABB bounds, float r, float g, float b) {
        // The push and pop sit in try/finally so the shared pose stack stays balanced even if
        // drawing throws.
        pose.pushPose();
        try {
            ClientSubLevelAccess ship = SableCompanion.INSTANCE.getContainingClient(pos);
            if (ship == null) {
                pose.translate(pos.getX(), pos.getY(), pos.getZ());
            } else {
                // For a sub-level, move to its render position, rotate and scale, then offset the
                // block from the rotation point, so the box follows the sub-level as it moves.
                Pose3dc transform = ship.renderPose();
                Vector3dc point = transform.position();
                Vector3dc origin = transform.rotationPoint();
                Vector3dc scale = transform.scale();
                pose.translate(point.x(), point.y(), point.z());
                pose.mulPose(new Quaternionf(transform.orientation()));
                pose.scale((float) scale.x(), (float) scale.y(), (float) scale.z());
                pose.translate(pos.getX() - origin.x(), pos.getY() - origin.y(), pos.getZ() - origin.z());
            }
            outline(pose, buffers.getBuffer(RenderType.debugFilledBox()), bounds, r, g, b);
        } finally {
            pose.popPose();
        }
    }

    // Draws the 12 box edges as thin filled boxes.
    private static void outline(PoseStack pose, VertexConsumer out, AABB b, float r, float g, float blue) {
        // h is the half-thickness, so each edge bar is 1/16 of a block thick and overhangs the
        // corners by 1/32. Each of the four (a, c) passes adds one bar parallel to X, one to Y and
        // one to Z.
        double h = 0.03125;
        for (int a = 0; a < 2; a++) for (int c = 0; c < 2; c++) {
            double x = a == 0 ? b.minX : b.maxX, y = a == 0 ? b.minY : b.maxY, z = c == 0 ? b.minZ : b.maxZ;
            double y2 = c == 0 ? b.minY : b.maxY;
            LevelRenderer.addChainedFilledBoxVertices(pose, out, b.minX - h, y - h, z - h, b.maxX + h, y + h, z + h, r, g, blue, 1f);
            LevelRenderer.addChainedFilledBoxVertices(pose, out, x - h, b.minY - h, z - h, x + h, b.maxY + h, z + h, r, g, blue, 1f);
            LevelRenderer.addChainedFilledBoxVertices(pose, out, x - h, y2 - h, b.minZ - h, x + h, y2 + h, b.maxZ + h, r, g, blue, 1f);
        }
    }

    private static AABB bounds(ClientLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        VoxelShape shape = entity instanceof UltraPanelBlockEntity panel ? panel.bodyShape()
                : entity instanceof AbstractPanelBlockEntity panel ? StockPanelSupport.bodyShape(panel)
                : level.getBlockState(pos).getShape(level, pos);
        // Shapes come from Ultra panels first, then stock panels, then the block state; an empty
        // shape falls back to the full cube.
        return shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
    }

    // Thin slab on the given face of the body, slightly inflated to avoid z-fighting.
    private static AABB faceBox(AABB body, Direction face) {
        double minX = body.minX, minY = body.minY, minZ = body.minZ;
        double maxX = body.maxX, maxY = body.maxY, maxZ = body.maxZ;
        switch (face) {
            case DOWN -> maxY = minY + 0.005;
            case UP -> minY = maxY - 0.005;
            case NORTH -> maxZ = minZ + 0.005;
            case SOUTH -> minZ = maxZ - 0.005;
            case WEST -> maxX = minX + 0.005;
            case EAST -> minX = maxX - 0.005;
        }
        // For UP on a full cube the slab spans y 0.995 to 1.0, and inflation widens it to 0.992 to
        // 1.003, slightly past the other sides too.
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.003);
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Draws only in the after-block-entities stage, only for the level the stored edges belong
        // to, with no screen open and the wire in hand.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || mc.player == null || mc.level != level
                || mc.screen != null || !mc.player.getMainHandItem().is(DashPanelsUltra.SIGNAL_WIRE.get())) return;
        SignalWires.Ref ref = selection();
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        try {
            // Offsetting by the negated camera position lets everything below use world
            // coordinates.
            pose.translate(-camera.x, -camera.y, -camera.z);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // 65536 is 256 squared, so the selected source is outlined only within 256 blocks and
            // only if its chunk is loaded. With nothing selected, the looked-at block is outlined
            // instead when it ends some wire.
            if (ref != null && mc.level.hasChunkAt(ref.pos()) && world(ref.pos(), ref.pos().getCenter()).distanceToSqr(camera) <= 65536) {
                box(pose, buffers, ref.pos(), bounds(mc.level, ref.pos()).inflate(0.004), 1f, 0.83f, 0.12f);
            } else if (ref == null && mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && ENDPOINTS.contains(hit.getBlockPos().asLong())) {
                BlockPos pos = hit.getBlockPos();
                box(pose, buffers, pos, bounds(mc.level, pos).inflate(0.004), 1f, 0.83f, 0.12f);
            }
            // faces exists only when something is selected, and sameSource can only be true then,
            // so faces.add below never runs on null.
            var faces = ref == null ? null : new ArrayList<Highlight>();
            for (Tag value : edges) {
                CompoundTag row = (CompoundTag) value;
                BlockPos source = BlockPos.of(row.getLong("source"));
                BlockPos target = BlockPos.of(row.getLong("target"));
                // A selection tied to a panel UUID matches rows by source_panel; otherwise it
                // matches by source position. With a selection, rows from other sources are
                // skipped.
                boolean sameSource = ref != null && (ref.panel() != null
                        ? row.hasUUID("source_panel") && ref.panel().equals(row.getUUID("source_panel"))
                        : source.equals(ref.pos()));
                if (ref != null && !sameSource) continue;
                boolean active = sameSource && ref.module().equals(row.getString("source_module")) && ref.channel().equals(row.getString("source_channel"));
                Direction face = Direction.from3DDataValue(row.getInt("face"));
                // The target end sits 0.51 blocks out from the target's center along the face
                // normal, just outside a full block on that face.
                Vec3 a = world(source, source.getCenter()), b = world(target, target.getCenter().add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.51)));
                // A wire is skipped only when both of its ends are beyond 256 blocks.
                if (a.distanceToSqr(camera) > 65536 && b.distanceToSqr(camera) > 65536) continue;
                // Gold marks the selected channel, tan is used when nothing is selected, and gray
                // marks the selected source's other channels.
                int red = active ? 255 : ref == null ? 185 : 92;
                int green = active ? 212 : ref == null ? 155 : 92;
                int blue = active ? 32 : ref == null ? 62 : 92;
                if (sameSource) faces.add(new Highlight(target, face, active));
                VertexConsumer out = buffers.getBuffer(RenderType.lines());
                // The wire hangs as a parabola whose sag grows with its length.
                double sag = Math.min(2.0, a.distanceTo(b) * 0.08);
                Vec3 previous = a;
                for (int k = 1; k <= 12; k++) {
                    double t = k / 12.0;
                    // The drop 4·sag·t(1−t) is largest at t=0.5, where it equals sag. A 10-block
                    // wire sags 0.8, and from 25 blocks on the sag is capped at 2.
                    Vec3 next = a.lerp(b, t).add(0, -4 * sag * t * (1 - t), 0);
                    Vec3 normal = next.subtract(previous);
                    // Segments of near-zero length have no usable direction for the line normal,
                    // so they are skipped.
                    if (normal.lengthSqr() > 1.0E-10) {
                        normal = normal.normalize();
                        out.addVertex(pose.last().pose(), (float) previous.x, (float) previous.y, (float) previous.z)
                                .setColor(red, green, blue, 255).setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                        out.addVertex(pose.last().pose(), (float) next.x, (float) next.y, (float) next.z)
                                .setColor(red, green, blue, 255).setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                    }
                    previous = next;
                }
            }
            // Face slabs are drawn after all wires, one for each target face the selected source
            // reaches: gold when the channel matches, gray otherwise.
            if (faces != null) for (var face : faces) {
                float gray = 92 / 255f;
                box(pose, buffers, face.pos(), faceBox(bounds(mc.level, face.pos()), face.face()), face.active() ? 1f : gray, face.active() ? 212 / 255f : gray, face.active() ? 32 / 255f : gray);
            }
        } finally {
            pose.popPose();
        }
    }

    private SignalWireRenderer() {
    }
}
