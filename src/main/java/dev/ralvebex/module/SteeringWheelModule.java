/*
 * Holds a steering wheel's turn (-1..1) and horn state, changed by players, Lua scripts and
 * redstone-style outputs, plus how the wheel is placed on its panel. A player must first claim the
 * wheel through a 40-tick driver lease; server ticks expire the lease, spring the turn back to
 * centre once released, and broadcast any dirty state to players tracking the chunk. Clients take
 * those broadcasts through acceptState and ease a separate rendered angle toward the turn each
 * tick. The placement rotation, shift and model feed a cached transform that is rebuilt only after
 * one of them changes.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.PlacementRotation;

import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Steering wheel panel module: a held control that springs back to centre when released and
 *  outputs left, right and horn signals. */
public final class SteeringWheelModule extends MachineModule implements IMultiInput {
    /** Wheel model and placement shift in pixels. */
    private int model;
    private float shiftX;
    private float shiftY;
    private float shiftZ;

    /** Steering sensitivity multiplier used by mouse and keyboard control. */
    private float speed = 1F;

    /** Placement rotation in degrees about the X, Y and Z axes. */
    private float mountX, mountY, mountZ;

    public int model() { return model; }

    /**
     * Values outside 0..1 are clamped; only an actual change drops the cached transform and bumps
     * the revision.
     */
    public void configureModel(int value) {
        int clamped = Math.clamp(value, 0, 1);
        if (model != clamped) {
            model = clamped;
            cachedMount = null;
            mountRevision++;
        }
    }

    public void shift(float x, float y, float z) {
        // Any offset rejected by PlacementRotation.validOffset leaves the whole shift unchanged.
        if (!PlacementRotation.validOffset(x) || !PlacementRotation.validOffset(y) || !PlacementRotation.validOffset(z)) return;
        if (x != shiftX || y != shiftY || z != shiftZ) {
            shiftX = x;
            shiftY = y;
            shiftZ = z;
            cachedMount = null;
            mountRevision++;
        }
    }

    public float shiftX() {
        return shiftX;
    }

    public float shiftY() {
        return shiftY;
    }

    public float shiftZ() {
        return shiftZ;
    }
    public float speed() { return speed; }

    public static boolean validSpeed(float v) {
        return Float.isFinite(v) && v >= 0.1F && v <= 4F;
    }

    /**
     * Returns false without change for values outside 0.1..4; the block entity is marked changed
     * only when the value differs.
     */
    public boolean configureSpeed(float value) {
        if (!validSpeed(value)) return false;
        if (speed != value) {
            speed = value;
            if (parentBlockEntity != null) {
                parentBlockEntity.setChanged();
                parentBlockEntity.blockChanged();
            }
        }
        return true;
    }

    /** Incremented whenever the placement transform changes. */
    private int mountRevision;

    public int mountRevision() {
        return mountRevision;
    }

    /** Sets the placement rotation in degrees, wrapped to the -180..180 range, and invalidates the
     *  cached transform only on an actual change. */
    public void mount(float pitch, float yaw, float roll) {
        if (!Float.isFinite(pitch) || !Float.isFinite(yaw) || !Float.isFinite(roll)) return;
        float nextX = wrap(pitch), nextY = wrap(yaw), nextZ = wrap(roll);
        if (nextX != mountX || nextY != mountY || nextZ != mountZ) {
            mountX = nextX;
            mountY = nextY;
            mountZ = nextZ;
            cachedMount = null;
            mountRevision++;
        }
    }

    /**
     * Floored modulo keeps negative input in range; 190 wraps to -170 and -190 to 170.
     */
    private static float wrap(float degrees) {
        return (((degrees + 180F) % 360F) + 360F) % 360F - 180F;
    }

    /** Cached placement transform: rotation about the wheel's centre, lifted so the lowest corner of
     *  its bounds rests on the panel, plus the user shift. */
    private Matrix4f cachedMount;

    /**
     * Returns a copy, so callers cannot alter the cached matrix.
     */
    public Matrix4f mountMatrix() {
        if (cachedMount != null) return new Matrix4f(cachedMount);
        // Rotates about the footprint centre (5/16, 0, 5/16), applying Y, then X, then Z.
        Matrix4f rotation = new Matrix4f()
                .translation(5.0F / 16.0F, 0.0F, 5.0F / 16.0F)
                .rotateY((float) Math.toRadians(mountY)).rotateX((float) Math.toRadians(mountX)).rotateZ((float) Math.toRadians(mountZ))
                .translate(-5.0F / 16.0F, 0.0F, -5.0F / 16.0F);
        AABB bounds = getVoxelShape().bounds();
        // Starts at 0, so the wheel is only ever lifted, never sunk below the panel.
        float lowest = 0F;
        // Each of the 3 bits picks min or max on one axis, covering all 8 corners of the bounds.
        for (int bit = 0; bit < 8; ++bit) {
            Vector3f worldCorner = rotation.transformPosition(new Vector3f(
                    (float) ((bit & 1) == 0 ? bounds.minX : bounds.maxX),
                    (float) ((bit & 2) == 0 ? bounds.minY : bounds.maxY),
                    (float) ((bit & 4) == 0 ? bounds.minZ : bounds.maxZ)));
            lowest = Math.min(lowest, worldCorner.y);
        }
        // Multiplying the translation by the rotation applies the rotation first, then the lift
        // and the shift, which are given in pixels and divided by 16.
        cachedMount = new Matrix4f().translation(shiftX / 16F, -lowest + shiftY / 16F, shiftZ / 16F).mul(rotation);
        return new Matrix4f(cachedMount);
    }

    /** Fixed 10x10 footprint, independent of the placement rotation. */
    @Override
    public PolyVoxel getShape() {
        return new PolyVoxel(0, 0, 10, 10);
    }

    /** Full 10x10x10 px box. */
    private static final VoxelShape LOCAL_SHAPE = makeShape();

    private static VoxelShape makeShape() {
        return Block.box(0, 0, 0, 10, 10, 10);
    }

    @Override
    public VoxelShape getVoxelShape() {
        // The shape depends on the model, so the lift in mountMatrix does too.
        return WheelModels.shape(model);
    }

    /** Carries the rendered angle over from a replaced instance with the same id, so the animation
     *  does not snap to the freshly synchronized {@link #turn}. */
    public void restoreAnimation(SteeringWheelModule previous) {
        if (id().equals(previous.id())) {
            previousTurn = previous.previousTurn;
            renderedTurn = previous.renderedTurn;
            renderInitialized = true;
        }
    }

    /**
     * turn is the authoritative value; previousTurn and renderedTurn exist only for client
     * animation.
     */
    private float turn;
    public float previousTurn, renderedTurn;
    /**
     * centering makes server ticks spring the turn back; stateDirty marks a broadcast as pending.
     */
    private boolean horn, centering, renderInitialized, stateDirty;
    private UUID driver;
    private long driverUntil;

    public SteeringWheelModule(int x, int y) { super(UltraModules.Kind.STEERING, x, y); }

    public float turn() { return turn; }
    public boolean horn() { return horn; }

    /**
     * Non-finite input is ignored. Steering always stops centering, even when the value is
     * unchanged, but only a real change marks the state dirty.
     */
    public void steer(double value, boolean pressed) {
        if (!Double.isFinite(value)) return;
        float clamped = (float) Math.clamp(value, -1, 1);
        centering = false;
        if (clamped == turn && pressed == horn) return;
        turn = clamped;
        horn = pressed;
        changed();
    }

    public void release() {
        centering = true;
        if (horn) { horn = false; changed(); }
    }

    private void changed() { stateDirty = true; if (parentBlockEntity != null) parentBlockEntity.setChanged(); }

    /**
     * A player keeps or renews the wheel for 40 ticks; claiming at tick 100 blocks other players
     * until tick 140.
     */
    public boolean claim(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        if (driver != null && !driver.equals(player.getUUID()) && now < driverUntil) return false;
        driver = player.getUUID();
        driverUntil = now + 40;
        return true;
    }

    public boolean controlledSteer(ServerPlayer player, double value, boolean pressed) {
        if (!Double.isFinite(value) || !claim(player)) return false;
        steer(value, pressed); return true;
    }

    public void controlledRelease(ServerPlayer player) {
        // Only the current driver can release, so another player's stop input does nothing.
        if (driver != null && driver.equals(player.getUUID())) { driver = null; release(); }
    }

    /**
     * Client-side application of a broadcast; it does not mark the state dirty.
     */
    public void acceptState(float broadcastTurn, boolean broadcastHorn) {
        if (!Float.isFinite(broadcastTurn)) return;
        turn = Math.clamp(broadcastTurn, -1, 1);
        horn = broadcastHorn;
    }

    private void sync(ServerLevel level) {
        // Sends at most once per change, identifying the module by panel position, name and id.
        if (!stateDirty || parentBlockEntity == null) return;
        stateDirty = false;
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "wheel_state");
        tag.putLong("pos", parentBlockEntity.getBlockPos().asLong());
        tag.putString("name", getName());
        tag.putUUID("id", id());
        tag.putFloat("turn", turn); tag.putBoolean("horn", horn);
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(parentBlockEntity.getBlockPos()), new UltraMessage(tag));
    }

    /**
     * A turn of -0.5 gives left round(7.5) = 8 and right 0.
     */
    private final AnalogResult leftOutput = () -> Math.round(Math.max(0, -turn) * 15);
    private final AnalogResult rightOutput = () -> Math.round(Math.max(0, turn) * 15);
    private final AnalogResult hornOutput = () -> horn ? 15 : 0;

    @Override public void getValues(BiConsumer<String, AnalogResult> add) {
        add.accept("left", leftOutput); add.accept("right", rightOutput);
        // The horn signal is exposed under two names.
        add.accept("button", hornOutput); add.accept("horn", hornOutput);
    }

    @Override public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registry) {
        if (player == null) return;
        // Input from players that SableSpace.near rejects is dropped.
        if (parentBlockEntity == null || !SableSpace.near(parentBlockEntity, player)) return;
        if (data.getBoolean("stop")) controlledRelease(player);
        else controlledSteer(player, data.getDouble("turn"), data.getBoolean("horn"));
    }

    @Override public InteractionResult onUse(Level level, Player player) {
        // A plain click steers. A sneaking empty-hand click opens the full settings, with the model.
        if (!player.isShiftKeyDown()) return super.onUse(level, player);
        if (player instanceof ServerPlayer serverPlayer) WheelSettings.open(this, serverPlayer);
        return InteractionResult.SUCCESS;
    }

    @Override public void tick(Level level, BlockPos pos, BlockState state) {
        // The client eases 60% of the remaining gap each tick; from 0 toward 1 it reads 0.6, then
        // 0.84.
        if (level.isClientSide) { previousTurn = renderedTurn; renderedTurn += (turn - renderedTurn) * .6F; return; }
        // An expired lease releases the wheel, so it centres when the driver stops sending input.
        if (driver != null && level.getGameTime() >= driverUntil) { driver = null; release(); }
        if (centering && turn != 0) {
            // Steps 0.02 toward zero and snaps once within a step; 0.05 goes to 0.03, then 0.01,
            // then 0.
            turn = Math.abs(turn) <= SteeringInput.RETURN_STEP ? 0 : turn - Math.copySign(SteeringInput.RETURN_STEP, turn); changed();
        }
        sync((ServerLevel) level);
    }

    @Override public boolean saveData(CompoundTag tag, HolderLookup.Provider r) {
        tag.putInt("wheel_model", model); tag.putFloat("shift_x", shiftX); tag.putFloat("shift_y", shiftY); tag.putFloat("shift_z", shiftZ); tag.putFloat("wheel_speed", speed);
        tag.putFloat("mount_x", mountX);tag.putFloat("mount_y", mountY); tag.putFloat("mount_z", mountZ);
        tag.putFloat("wheel_turn", turn); tag.putBoolean("wheel_horn", horn);
        return super.saveData(tag, r);
    }

    @Override public boolean loadData(CompoundTag tag, HolderLookup.Provider r) {
        // Loading goes through the setters, so stored values are validated and the transform cache
        // is invalidated.
        configureModel(tag.getInt("wheel_model"));
        shift(tag.getFloat("shift_x"), tag.getFloat("shift_y"), tag.getFloat("shift_z"));
        // A missing or invalid stored speed falls back to 1.
        speed = tag.contains("wheel_speed") && validSpeed(tag.getFloat("wheel_speed")) ? tag.getFloat("wheel_speed") : 1F;
        mount(tag.getFloat("mount_x"),tag.getFloat("mount_y"),tag.getFloat("mount_z"));
        turn = Float.isFinite(tag.getFloat("wheel_turn")) ? Math.clamp(tag.getFloat("wheel_turn"), -1, 1) : 0;
        horn = tag.getBoolean("wheel_horn");
        // A loaded turn springs back to centre because no driver holds the wheel after loading.
        centering = true;
        // Seeds the animation only once, so a restoreAnimation call made earlier is kept.
        if (!renderInitialized) { previousTurn = renderedTurn = turn; renderInitialized = true; }
        return super.loadData(tag, r);
    }

    @Override public void getMethods(BiConsumer<String, IModuleLuaObject.ReturnMethod<?>> add) {
        add.accept("getTurn", args -> turn());
        add.accept("setTurn", args -> {
            // Rejects out-of-range values instead of clamping them; a script bypasses the driver
            // lease, and the horn is pressed only when the second argument is exactly true.
            if (args.count() < 1 || !(args.get(0) instanceof Number n) || !Double.isFinite(n.doubleValue()) || Math.abs(n.doubleValue()) > 1) return false;
            steer(n.doubleValue(), args.count() > 1 && Boolean.TRUE.equals(args.get(1))); return true;
        });
        add.accept("release", args -> { release(); return true; });
    }
}
