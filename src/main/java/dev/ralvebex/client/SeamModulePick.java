/*
 * Runs after the client's pick and looks through panels within two blocks on each axis of the
 * picked position for modules that reach past their panel block. It ray-casts each such module's
 * shape in that module's own frame, and replaces mc.hitResult with a block hit on the module's
 * panel when a module is hit no farther than the current target and not hidden by the panel body.
 * The candidate list is rebuilt only when the level, picked block or game tick changes, so
 * repeated calls in one tick reuse it. Panels and modules are held weakly, and stale ones are
 * skipped when read.
 */
package dev.ralvebex.client;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.panel.SeamedPlacement;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Extends the client's block pick to modules that overhang their panel's
 * block, ray-casting their shapes in panel space.
 */
public final class SeamModulePick {
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);
    private static BlockPos anchor;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first call always rebuilds.
     */
    private static long tick = Long.MIN_VALUE;
    /**
     * Each part caches its module's panel-space matrix and the inverse, computed once per rebuild.
     */
    private record Part(WeakReference<AbstractPanelBlockEntity> panel,
                        WeakReference<Module> module, Matrix4f matrix,
                        Matrix4f inverse, VoxelShape shape) {}
    private static final List<Part> PARTS = new ArrayList<>();

    private SeamModulePick() {}

    public static void pick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.hitResult == null
            || mc.hitResult.getType() == HitResult.Type.ENTITY) return;
        BlockPos at = mc.hitResult instanceof BlockHitResult block
            ? block.getBlockPos() : BlockPos.containing(mc.hitResult.getLocation());
        if (level.get() != mc.level || !at.equals(anchor) || tick != mc.level.getGameTime()) {
            PARTS.clear();
            level = new WeakReference<>(mc.level);
            anchor = at.immutable();
            tick = mc.level.getGameTime();
            // The loop checks 5×5×5 = 125 positions around the anchor.
            for (int x = -2; x <= 2; x++)
                for (int y = -2; y <= 2; y++)
                    for (int z = -2; z <= 2; z++) {
                        BlockPos pos = at.offset(x, y, z);
                        // Skips unloaded chunks, blocks without block entities, non-panels, and
                        // stock panels that StockPanelSupport does not support.
                        if (!mc.level.hasChunkAt(pos) || !mc.level.getBlockState(pos).hasBlockEntity()
                            || !(mc.level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)
                            || !(panel instanceof UltraPanelBlockEntity)
                                && !StockPanelSupport.supported(panel)) continue;
                        for (Module module : panel.getModules().values()) {
                            if (!SeamedPlacement.overhang(panel, module)
                                || module.getVoxelShape().isEmpty()) continue;
                            Matrix4f matrix = panel instanceof UltraPanelBlockEntity ultra
                                ? ultra.moduleMatrix(module)
                                : StockPanelSupport.matrix(panel, module);
                            PARTS.add(new Part(new WeakReference<>(panel),
                                new WeakReference<>(module), matrix,
                                new Matrix4f(matrix).invert(), module.getVoxelShape()));
                        }
                    }
        }
        BlockHitResult best = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Part part : PARTS) {
            AbstractPanelBlockEntity panel = part.panel.get();
            Module module = part.module.get();
            if (panel == null || module == null || panel.isRemoved()
                || panel.getModules().normalGet(module.getName()) != module) continue;
            Vec3 base = Vec3.atLowerCornerOf(panel.getBlockPos());
            Vec3 eye = SableSpace.localEye(panel, mc.player);
            // The ray is taken relative to the panel's block corner in the panel's Sable-local
            // space, the same space the module matrices use.
            Vec3 from = eye.subtract(base);
            double reach = mc.player.blockInteractionRange();
            Vec3 to = from.add(SableSpace.localDirection(panel, mc.player).scale(reach));
            // On a miss the limit is reach squared (reach 4.5 gives 20.25). Otherwise it is the
            // squared distance to the current target plus a small tolerance, so a module hit only
            // wins when it is not farther than that target.
            double limit = mc.hitResult.getType() == HitResult.Type.MISS
                ? reach * reach : eye.distanceToSqr(mc.hitResult.getLocation()) + 1.0E-5;
            Matrix4f matrix = part.matrix;
            Matrix4f inverse = part.inverse;
            // Moving the ray into module space lets the untransformed shape be clipped at
            // BlockPos.ZERO.
            Vec3 localFrom = new Vec3(inverse.transformPosition(from.toVector3f()));
            Vec3 localTo = new Vec3(inverse.transformPosition(to.toVector3f()));
            BlockHitResult hit = part.shape.clip(localFrom, localTo, BlockPos.ZERO);
            if (hit == null) continue;
            // The hit goes back to panel space and then, with base added, to the same space as
            // eye.
            Vec3 point = new Vec3(matrix.transformPosition(
                hit.getLocation().toVector3f())).add(base);
            double distance = eye.distanceToSqr(point);
            if (distance > limit || distance >= nearest || distance > reach * reach) continue;
            // Skip hits hidden behind the panel's own body.
            VoxelShape body = panel instanceof UltraPanelBlockEntity ultra
                ? ultra.bodyShape() : StockPanelSupport.bodyShape(panel);
            BlockHitResult occluder = body.clip(from, to, BlockPos.ZERO);
            // Both sides are squared distances from the ray start, so a body hit that is strictly
            // nearer hides the module.
            if (occluder != null && from.distanceToSqr(occluder.getLocation()) + 1.0E-6
                < distance) continue;
            // The local face normal is turned into panel space and snapped to the nearest axis
            // direction for the new hit.
            Vector3f normal = matrix.transformDirection(new Vector3f(
                hit.getDirection().getStepX(), hit.getDirection().getStepY(),
                hit.getDirection().getStepZ()));
            best = new BlockHitResult(point, Direction.getNearest(
                normal.x, normal.y, normal.z), panel.getBlockPos(), hit.isInside());
            nearest = distance;
        }
        // The existing target is kept unless some module produced a hit.
        if (best != null) mc.hitResult = best;
    }
}
