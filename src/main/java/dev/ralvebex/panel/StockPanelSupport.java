/*
 * Computes where modules sit on stock panels and reuses that geometry for block shapes, cursor
 * picking, placement preview and insertion. Each module's matrix is the panel's clipping transform
 * times the module's orientation for its stored turn, and it is cached per thread in a weak map
 * keyed by the module. The union of body and module shapes is cached per panel under a hash
 * signature. preview casts the player's look ray onto the panel surface to position a new module,
 * and place reruns preview and commits the module only when it fits. select clips the look ray
 * against each module shape in that module's own space and keeps the nearest hit.
 */
package dev.ralvebex.panel;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.SableSpace;

import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.content.panel.ceiling.CeilingPanelBlockEntity;
import moth.boxxed.panels.content.panel.normal.PanelBlockEntity;
import moth.boxxed.panels.content.panel.wall.WallPanelBlockEntity;
import moth.boxxed.panels.util.FlatAABB;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector2i;
import org.joml.Vector3f;

/**
 * Shared module geometry for stock panels: block shapes, cursor selection, placement preview and
 * final insertion all use the same transforms.
 */
public final class StockPanelSupport {
    /**
     * Per-thread flag, false by default, so a bodyShape call on one thread never changes shape
     * queries made on another.
     */
    private static final ThreadLocal<Boolean> BODY_ONLY = ThreadLocal.withInitial(() -> false);

    // Returns the panel's own block shape; while the flag is set, withShapes returns the body unchanged.
    public static VoxelShape bodyShape(AbstractPanelBlockEntity panel) {
        // The finally clears the flag even if the lookup throws; otherwise every later withShapes
        // call on this thread would keep returning bare bodies.
        BODY_ONLY.set(true); try { return panel.getBlockState().getShape(panel.getLevel(), panel.getBlockPos()); }
        finally { BODY_ONLY.set(false); }
    }

    // Cached union of the body and module shapes. Rebuilt only when the signature of module
    // transforms or shapes changes.
    private record ShapeCache(int signature, VoxelShape shape) {}
    /**
     * Weak keys let entries go once a panel entity is no longer referenced elsewhere, and
     * per-thread maps mean threads never share a cache.
     */
    private static final ThreadLocal<WeakHashMap<AbstractPanelBlockEntity, ShapeCache>> SHAPES =
            ThreadLocal.withInitial(WeakHashMap::new);

    /**
     * The signature folds together everything that moves or reshapes a module: body identity,
     * block state, and each module's identity, position and turn, plus kind-specific mount data.
     * If the signature equals the cached one, the stored union is returned; otherwise the union is
     * rebuilt.
     */
    public static VoxelShape withShapes(AbstractPanelBlockEntity panel, VoxelShape body) {
        if (BODY_ONLY.get()) return body;
        // Uses the identity hash of body, so a different shape object with the same geometry still
        // invalidates the cache.
        int signature = 31 * System.identityHashCode(body) + panel.getBlockState().hashCode();
        for (Module module : panel.getModules().values()) {
            signature = 31 * signature + System.identityHashCode(module);
            signature = 31 * signature + module.getPos().hashCode();
            signature = 31 * signature + turn(panel, module);
            // Pedal mounts and lever or wheel revisions are included because matrix() builds them
            // into the module transform.
            if (module instanceof MachineModule machine && machine.kind.pedal()) signature = 31 * signature + machine.pedalMount();
            // For the third pedal kind and for levers, the identity of the current shape object is
            // hashed, so swapping in a new shape object forces a rebuild.
            if (module instanceof MachineModule machine && machine.kind == UltraModules.Kind.PEDAL_3) signature = 31 * signature + System.identityHashCode(module.getVoxelShape());
            if (module instanceof TrackControlLeverModule lever) {
                signature = 31 * signature + System.identityHashCode(module.getVoxelShape());
                signature = 31 * signature + lever.mountRevision();
            }
            // Opening or closing the drive, or adding or removing a speaker, changes the signature
            // and so rebuilds the union.
            if (module instanceof DiskComputerModule computer) signature = 31 * signature + (computer.driveOpen() ? 1 : 0);
            if (module instanceof MonitorModule monitor) signature = 31 * signature + (monitor.hasSpeaker() ? 1 : 0);
            if (module instanceof SteeringWheelModule wheel) signature = 31 * signature + wheel.mountRevision();
        }
        ShapeCache old = SHAPES.get().get(panel);
        if (old != null && old.signature == signature) return old.shape;
        VoxelShape united = body;
        for (Module module : panel.getModules().values()) {
            // Empty module shapes are skipped. Every other shape is placed with the same matrix
            // that select and rendering use, so the block shape matches what the cursor can hit.
            if (!module.getVoxelShape().isEmpty()) united = Shapes.or(united, WheelVoxelShape.of(matrix(panel, module), module.getVoxelShape()));
        }
        // Replaces any older entry for this panel.
        SHAPES.get().put(panel, new ShapeCache(signature, united));
        return united;
    }

    private StockPanelSupport() {}

    /**
     * A candidate module already positioned on the panel, the turn it would be stored with, and
     * whether it fits there.
     */
    public record Preview(Module module, int turn, boolean valid) {}

    /**
     * Only these panel classes get the custom geometry. For any other panel, preview returns null
     * and select falls back to the panel's own selection.
     */
    public static boolean supported(AbstractPanelBlockEntity panel) {
        return panel instanceof PanelBlockEntity || panel instanceof WallPanelBlockEntity || panel instanceof CeilingPanelBlockEntity;
    }

    /**
     * Applies the panel's clipping transform to a fresh PoseStack and returns a copy of its top
     * matrix, so callers may invert or multiply the result freely.
     */
    public static Matrix4f base(AbstractPanelBlockEntity panel) {
        PoseStack pose = new PoseStack();
        panel.transformPanelClipping(pose);
        return new Matrix4f(pose.last().pose());
    }

    /**
     * The turn is stored by module name on panels that implement StockMounts. It is 0 for other
     * panels and for names with no entry.
     */
    public static int turn(AbstractPanelBlockEntity panel, Module module) {
        return panel instanceof StockMounts mounts ? mounts.ultra$turns().getOrDefault(module.getName(), 0) : 0;
    }

    /**
     * The inputs the cached matrix was built from. Block state is compared by reference.
     */
    private record Transform(BlockState state, int x, int y, int turn, int revision, Matrix4f matrix) {}
    private static final ThreadLocal<WeakHashMap<Module, Transform>> MATRICES = ThreadLocal.withInitial(WeakHashMap::new);

    /**
     * The revision is the lever or wheel mount revision, the mount value for pedals, and 0
     * otherwise. A change in block state, position, turn or revision rebuilds the matrix.
     */
    public static Matrix4f matrix(AbstractPanelBlockEntity panel, Module module) {
        int t = turn(panel, module);
        int r = module instanceof TrackControlLeverModule lever ? lever.mountRevision()
                : module instanceof SteeringWheelModule wheel ? wheel.mountRevision()
                : module instanceof MachineModule machine && machine.kind.pedal() ? machine.pedalMount() : 0;
        Transform old = MATRICES.get().get(module);
        if (old == null || old.state != panel.getBlockState() || old.x != module.getPos().x
                || old.y != module.getPos().y || old.turn != t || old.revision != r) {
            old = new Transform(panel.getBlockState(), module.getPos().x, module.getPos().y, t, r,
                    base(panel).mul(ModuleOrientation.matrix(module, t)));
            MATRICES.get().put(module, old);
        }
        // Returns a copy because JOML's invert() and mul() modify the receiver, and select inverts
        // the result.
        return new Matrix4f(old.matrix);
    }

    /**
     * Moves the module's pixel position back to the origin, with pixels divided by 16, and then
     * applies its orientation. For example, position (8, 4) translates by (-0.5, 0, -0.25).
     */
    public static Matrix4f local(Module module, int turn) {
        return new Matrix4f()
                .translation(-module.getPos().x / 16.0f, 0.0f, -module.getPos().y / 16.0f)
                .mul(ModuleOrientation.matrix(module, turn));
    }

    /**
     * For example, a wheel at (10, 10) with zero shift covers pixels (14, 14) to (16, 16).
     */
    static PolyVoxel footprint(Module module, int turn) {
        // Steering wheels occupy a fixed 2x2 footprint at their shifted center, whatever the turn.
        if (module instanceof SteeringWheelModule wheel) return new PolyVoxel(new FlatAABB(
                module.getPos().x + 4 + wheel.shiftX(), module.getPos().y + 4 + wheel.shiftZ(),
                module.getPos().x + 6 + wheel.shiftX(), module.getPos().y + 6 + wheel.shiftZ()));
        // Every other module takes its footprint from its orientation at this turn and position.
        return ModuleOrientation.footprint(module, turn, module.getPos().x, module.getPos().y);
    }

    /**
     * Always checks the module against the panel's UP face.
     */
    public static boolean fits(AbstractPanelBlockEntity panel, Module module, int turn) {
        return SeamedPlacement.fits(panel, module, Direction.UP, turn);
    }

    /**
     * Returns null for an unsupported panel, an empty stack or a non-module item, when the eye is
     * below the surface, when the ray runs parallel to it, or when the hit is beyond reach plus
     * one block.
     */
    public static Preview preview(AbstractPanelBlockEntity panel, ItemStack stack, Player player) {
        if (!supported(panel) || stack.isEmpty() || !ModuleType.isRegisteredModule(stack.getItem())) return null;
        // In the space given by the inverted base, the panel surface is the plane y=0, and x and z
        // times 16 are content pixels.
        Matrix4f inv = base(panel).invert();
        Vec3 eye = SableSpace.localEye(panel, player).subtract(Vec3.atLowerCornerOf(panel.getBlockPos()));
        Vector3f from = new Vector3f((float) eye.x, (float) eye.y, (float) eye.z);
        inv.transformPosition(from);
        Vector3f dir = inv.transformDirection(SableSpace.localDirection(panel, player).toVector3f());
        // A tiny dir.y would make the division below explode.
        if (from.y < -0.001 || Math.abs(dir.y) < 1e-5) return null;
        // The ray parameter at which y reaches 0. For example, from.y=1.5 and dir.y=-0.5 give 3.
        float distance = -from.y / dir.y;
        if (distance < 0 || distance > player.blockInteractionRange() + 1) return null;
        Vector3f point = new Vector3f(dir).mul(distance).add(from);
        // A fresh module at (0, 0). The stack's saved settings are copied onto it so the preview
        // has the same geometry as the module that will be placed.
        Module module = ModuleType.getTypeFromItem(stack.getItem()).create(0, 0);
        if (module instanceof TrackControlLeverModule lever) {
            lever.mirrored(TrackLeverPlacement.mirrored(stack));
            lever.loweringPixels(TrackLeverPlacement.lowering(stack));
        }
        if (module instanceof MonitorModule monitor) monitor.restoreItem(stack);
        if (module instanceof MachineModule machine && machine.kind.pedal()) {
            machine.pedalMount(PlacementRotation.pedalTurn(stack));
        }
        int turn = PlacementRotation.offset(player);
        if (module instanceof SteeringWheelModule wheel) {
            // Wheels ignore the placement turn; model, mount and shift come from the item.
            turn = 0;
            wheel.configureModel(PlacementRotation.model(stack));
            float[] angles = PlacementRotation.mount(stack);
            wheel.mount(angles[0], angles[1], angles[2]);
            float[] shift = PlacementRotation.shift(stack);
            wheel.shift(shift[0], shift[1], shift[2]);
        }
        boolean wheel = module instanceof SteeringWheelModule;
        Vector2i size = panel.getContentArea();
        FlatAABB bound = ModuleOrientation.footprint(module, turn, 0, 0).getBounds();
        // The footprint size in pixels. Wheels use a fixed 2x2 to match footprint().
        Vector2d extent = wheel ? new Vector2d(2, 2) : new Vector2d(bound.sizeX(), bound.sizeY());
        // Pedals keep the fractional footprint origin; other modules snap it to whole pixels.
        boolean oriented = module instanceof MachineModule m && m.kind.pedal();
        double offX = wheel ? 4 : oriented ? bound.minX : (int) bound.minX;
        double offZ = wheel ? 4 : oriented ? bound.minY : (int) bound.minY;
        // Centers the footprint on the hit pixel. For example, point.x=0.5 gives 8px; with extent
        // 4 and offX 0, floor(8-2+1e-5)=6. The 1e-5 keeps rounding error just below an integer
        // from dropping a pixel.
        int rawX = oriented ? (int) Math.floor(point.x * 16 - extent.x / 2 - offX + 1e-5)
                : (int) Math.floor(point.x * 16 - extent.x / 2 + 1e-5) - (int) offX;
        int rawY = oriented ? (int) Math.floor(point.z * 16 - extent.y / 2 - offZ + 1e-5)
                : (int) Math.floor(point.z * 16 - extent.y / 2 + 1e-5) - (int) offZ;
        module.setPos(rawX, rawY);
        module.setParentBE(panel);
        // When the hit point is on the panel but the module does not fit, clamp it inside the
        // panel bounds and check again.
        boolean onPanel = point.x >= -0.001 && point.z >= -0.001 && point.x <= size.x / 16.0f + 0.001 && point.z <= size.y / 16.0f + 0.001;
        boolean valid = onPanel && fits(panel, module, turn);
        // Clamping is tried only when the footprint is no larger than the content area; otherwise
        // no position could fit.
        if (!valid && onPanel && extent.x <= size.x && extent.y <= size.y) {
            if (oriented) {
                // The range of positions that keeps pos+bound.min at or above 0 and pos+bound.max
                // within the content size.
                int minX = (int) Math.ceil(-offX - 1e-5), minZ = (int) Math.ceil(-offZ - 1e-5);
                int maxX = (int) Math.floor(size.x - bound.maxX + 1e-5), maxZ = (int) Math.floor(size.y - bound.maxY + 1e-5);
                if (minX <= maxX && minZ <= maxZ) {
                    module.setPos(Math.clamp(rawX, minX, maxX), Math.clamp(rawY, minZ, maxZ));
                    valid = fits(panel, module, turn);
                }
            } else {
                // Clamps the footprint's left edge, rawX+offX, into [0, size-extent] and then
                // removes the offset again. For example, size 16, extent 4, offX 0 and rawX 14
                // give 12.
                module.setPos(Math.clamp(rawX + (int) offX, 0, size.x - (int) extent.x) - (int) offX,
                        Math.clamp(rawY + (int) offZ, 0, size.y - (int) extent.y) - (int) offZ);
                valid = fits(panel, module, turn);
            }
        }
        return new Preview(module, turn, valid);
    }

    /**
     * Reruns preview on this side instead of accepting a client position, so placement uses the
     * same fit check.
     */
    public static boolean place(AbstractPanelBlockEntity panel, ItemStack stack, Player player) {
        if (!player.mayBuild() || !SableSpace.near(panel, player)) return false;
        Preview preview = preview(panel, stack, player);
        if (preview == null || !preview.valid) return false;
        Module module = preview.module;
        module.saveData(new CompoundTag(), panel.getLevel().registryAccess());
        ModulesNetwork network = panel.getOrCreate();
        // The validated name keys the panel's module map and also the turn map that turn() reads.
        String name = network.validateName(null, Module.ModuleInfo.fromModule(module, panel.getLevel().registryAccess()));
        panel.addModule(name, module);
        ((StockMounts) panel).ultra$turns().put(name, preview.turn);
        // Clears the pedal turn and the wheel settings on the stack so the next placement starts
        // from defaults.
        if (module instanceof MachineModule machine && machine.kind.pedal()) PlacementRotation.pedalTurn(stack, 0);
        if (module instanceof SteeringWheelModule) PlacementRotation.reset(stack);
        // Marks the inventory changed and broadcasts it to a server player's open menu, so the
        // client sees the stack change.
        player.getInventory().setChanged();
        if (player instanceof ServerPlayer serverPlayer) serverPlayer.containerMenu.broadcastChanges();
        // Creative players keep the item.
        if (!player.isCreative()) stack.shrink(1);
        // Pushes the network update, rebuilds the panel's items, marks the entity dirty and
        // notifies the block change, in that order.
        panel.networkUpdate(network);
        panel.reconstructItems();
        panel.setChanged();
        panel.blockChanged();
        return true;
    }

    /**
     * Each module is tested in its own space: the eye and reach end point go through the inverse
     * matrix, and the shape is clipped at BlockPos.ZERO. The hit is mapped back to compare squared
     * distance from the eye, and the nearest wins.
     */
    public static Module select(AbstractPanelBlockEntity panel, Player player) {
        if (!supported(panel)) return panel.getModule(panel.getSelectedModule(player));
        Vec3 eye = SableSpace.localEye(panel, player).subtract(Vec3.atLowerCornerOf(panel.getBlockPos()));
        Vec3 end = eye.add(SableSpace.localDirection(panel, player).scale(player.blockInteractionRange()));
        Module best = null;
        Vec3 point = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Module module : panel.getModules().values()) {
            Matrix4f inv = matrix(panel, module).invert();
            Vector3f start = inv.transformPosition(eye.toVector3f());
            Vector3f finish = inv.transformPosition(end.toVector3f());
            BlockHitResult hit = module.getVoxelShape().clip(new Vec3(start), new Vec3(finish), BlockPos.ZERO);
            if (hit == null) continue;
            Vector3f world = matrix(panel, module).transformPosition(hit.getLocation().toVector3f());
            double candidate = new Vec3(world).distanceToSqr(eye);
            if (candidate < distance) {
                distance = candidate;
                best = module;
                point = hit.getLocation();
            }
        }
        // With no hit, the selection is cleared with an empty name. Otherwise the module-space hit
        // is shifted by the module position divided by 16 before being recorded.
        if (best == null) panel.setSelectedModule(player, Vec3.ZERO, "");
        else panel.setSelectedModule(player, point.add(best.getPos().x / 16f, 0, best.getPos().y / 16f), best.getName());
        return best;
    }
}
