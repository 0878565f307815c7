/*
 * Models a three-position lever that sits at -15, 0 or 15 and exposes it as separate forward and
 * reverse outputs of 15 or 0, both to multi-input readers and to Lua-facing methods. Writes from
 * player packets, scripts, keyboard adapters and the throttle-brake toggle all funnel through
 * signal, which clamps the value, marks the block entity changed, syncs state and plays a click.
 * Lowering and mirroring pick a precomputed collision shape, and a TrackLeverAnimation eases the
 * displayed angle toward the position's tilt.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.MachineStateSync;
import dev.ralvebex.network.SableSpace;

import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TrackControlLeverModule extends MachineModule implements IMultiInput {
    /**
     * Always -15, 0 or 15, because every writer passes through TrackLeverLogic.clamp;
     * getVoxelShape relies on this to pick its sector.
     */
    private int position;
    /**
     * Pixels the mount is lowered, kept in 0..16 by TrackLeverMount.clamp to match the 17 rows of
     * SHAPES.
     */
    private int lowering;
    /**
     * Incremented only when loweringPixels actually changes the value, so a revision that differs
     * from a stored one means the lowering changed since then.
     */
    private int mountRevision;
    private boolean mirrored;
    private boolean throttleBrake;
    /**
     * Starting at Long.MIN_VALUE means the first position change always plays a click.
     */
    private long lastClick = Long.MIN_VALUE;
    private final TrackLeverAnimation motion = new TrackLeverAnimation();

    public boolean throttleBrake() {
        return throttleBrake;
    }

    /**
     * No-op when the flag is unchanged; otherwise it also returns the lever to neutral through
     * signal(0) and tells the block entity both to save and that its block changed.
     */
    public void throttleBrake(boolean enabled) {
        if (throttleBrake == enabled) return;

        throttleBrake = enabled;
        signal(0);

        if (parentBlockEntity != null) {
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
        }
    }

    public TrackControlLeverModule(int x, int y) {
        super(UltraModules.Kind.TRACK_CONTROL_LEVER, x, y);
        motion.snap(0);
    }

    @Override
    public int getAnalog() {
        return position;
    }

    @Override
    public void signal(int value) {
        // Any nonzero value snaps to full travel, e.g. 3 becomes 15 and -1 becomes -15; an
        // unchanged result returns early with no save, sync or sound.
        int next = TrackLeverLogic.clamp(value);
        if (next == position) return;
        position = next;
        if (parentBlockEntity != null) {
            parentBlockEntity.setChanged();
            MachineStateSync.changed(this);

            if (parentBlockEntity.getLevel() instanceof ServerLevel level) {
                long time = level.getGameTime();
                // Comparing game time limits the click to one per tick even when several writes
                // land in the same tick.
                if (lastClick != time) {
                    lastClick = time;
                    // Higher pitch when returning to neutral, lower when throwing the lever either
                    // way.
                    ModuleSounds.play(this, SoundEvents.LEVER_CLICK, 0.25F, next == 0 ? 1.05F : 0.82F);
                }
            }
        }
    }

    @Override
    public void acceptSignal(int value) {
        // Applies the same clamp as signal but without marking the block entity changed, syncing
        // or playing a sound.
        position = TrackLeverLogic.clamp(value);
    }

    public int loweringPixels() {
        return lowering;
    }

    public int mountRevision() {
        return mountRevision;
    }

    public void loweringPixels(int input) {
        int next = TrackLeverMount.clamp(input);
        if (next != lowering) {
            lowering = next;
            mountRevision++;
        }
    }

    public boolean mirrored() {
        return mirrored;
    }

    public void mirrored(boolean value) {
        mirrored = value;
    }

    /**
     * Output + reads 15 only at position 15 and - reads 15 only at -15; both read 0 in neutral.
     */
    private final IMultiInput.AnalogResult positive = () -> TrackLeverLogic.forward(position),
            negative = () -> TrackLeverLogic.reverse(position);

    @Override
    public void getValues(BiConsumer<String, IMultiInput.AnalogResult> consumer) {
        consumer.accept("+", positive);
        consumer.accept("-", negative);
    }

    @Override
    public void getMethods(BiConsumer<String, IModuleLuaObject.ReturnMethod<?>> consumer) {
        consumer.accept("getValue", args -> position);
        consumer.accept("getForward", args -> TrackLeverLogic.forward(position));
        consumer.accept("getReverse", args -> TrackLeverLogic.reverse(position));

        // Rejects anything but one finite number in -15..15 by returning false; intValue truncates
        // before clamping, so 0.9 gives neutral and 1.2 gives 15.
        consumer.accept("setValue", args -> {
            if (args.count() != 1 || !(args.get(0) instanceof Number value) ||
                    !Double.isFinite(value.doubleValue()) || value.doubleValue() < -15 || value.doubleValue() > 15) {
                return false;
            }

            signal(value.intValue());
            return true;
        });
    }

    @Override
    public void update(ServerPlayer player, CompoundTag tag, HolderLookup.Provider reg) {
        // Packet writes count only if the player may build, the module is attached,
        // SableSpace.near accepts the player and the tag holds an int signal; out-of-range ints
        // are dropped, not clamped.
        if (player == null || !player.mayBuild() || parentBlockEntity == null ||
                !SableSpace.near(parentBlockEntity, player) || !tag.contains("signal", Tag.TAG_INT)) {
            return;
        }
        int signal = tag.getInt("signal");
        if (signal >= -15 && signal <= 15) signal(signal);
    }

    /**
     * The target is -12 degrees at 15, 0 at neutral and 12 at -15, reached through the animation's
     * easing.
     */
    public float angle(double time) {
        return motion.sample(TrackLeverLogic.degrees(position), time);
    }

    /**
     * Keeps an in-progress swing when this instance replaces one with the same id.
     */
    public void restoreAnimation(TrackControlLeverModule previous) {
        if (id().equals(previous.id())) motion.copyFrom(previous.motion);
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
    }

    private static final VoxelShape[][][] SHAPES = shapes();

    /**
     * Precomputes every shape indexed by lowering, mirrored flag and sector, so getVoxelShape is a
     * plain array lookup.
     */
    private static VoxelShape[][][] shapes() {
        VoxelShape[][][] result = new VoxelShape[17][2][3];
        for (int lowering = 0; lowering < result.length; lowering++) {
            for (int mirrored = 0; mirrored < 2; mirrored++) {
                for (int sector = 0; sector < 3; sector++) {
                    int position = (sector - 1) * 15;
                    double radians = Math.toRadians(TrackLeverLogic.degrees(position));
                    double sin = Math.sin(radians);
                    double cos = Math.cos(radians);
                    VoxelShape shape = Shapes.empty();
                    // A 2x2 post whose top drops with lowering, plus a handle at its top reaching
                    // toward +x, or toward -x when mirrored.
                    double[][] boxes = {
                            {0, 0, 0, 2, 21 - lowering, 2},
                            mirrored == 0 ? new double[]{2, 19 - lowering, 0, 6, 21 - lowering, 2} :
                                    new double[]{-4, 19 - lowering, 0, 0, 21 - lowering, 2}
                    };
                    for (double[] box : boxes) {
                        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
                        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
                        // The three low bits of i choose min or max on each axis, covering all
                        // eight corners.
                        for (int i = 0; i < 8; i++) {
                            double x = box[(i & 1) == 0 ? 0 : 3];
                            double y = box[(i & 2) == 0 ? 1 : 4];
                            // Shifting z by 1 before rotating and back afterwards makes the tilt
                            // pivot around y = 0, z = 1.
                            double z = box[(i & 4) == 0 ? 2 : 5] - 1;
                            // Rotation about the x axis; the result is the axis-aligned bounds of
                            // the rotated corners, so a tilted box grows slightly.
                            double rotatedY = cos * y - sin * z;
                            double rotatedZ = sin * y + cos * z + 1;
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                            minY = Math.min(minY, rotatedY);
                            maxY = Math.max(maxY, rotatedY);
                            minZ = Math.min(minZ, rotatedZ);
                            maxZ = Math.max(maxZ, rotatedZ);
                        }
                        shape = Shapes.or(shape, Block.box(minX, minY, minZ, maxX, maxY, maxZ));
                    }
                    result[lowering][mirrored][sector] = shape;
                }
            }
        }
        return result;
    }

    @Override
    public VoxelShape getVoxelShape() {
        // position / 15 + 1 maps -15, 0 and 15 to sectors 0, 1 and 2.
        return SHAPES[lowering][mirrored ? 1 : 0][position / 15 + 1];
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider reg) {
        boolean result = super.saveData(tag, reg);
        tag.putInt("track_lowering", lowering);
        tag.putInt("track_position", position);
        tag.putBoolean("track_mirrored", mirrored);
        tag.putBoolean("track_throttle_brake", throttleBrake);
        return result;
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider reg) {
        // Captured before super.loadData can replace the id, so a reload of the same module can be
        // told apart from a different one.
        UUID old = id();
        boolean result = super.loadData(tag, reg);
        loweringPixels(tag.getInt("track_lowering"));
        position = TrackLeverLogic.clamp(tag.getInt("track_position"));
        mirrored = tag.getBoolean("track_mirrored");
        throttleBrake = tag.getBoolean("track_throttle_brake");
        // Snaps to the loaded angle when there is no machine_id or the id changed; a reload of the
        // same module keeps easing from its current angle.
        if (!tag.hasUUID("machine_id") || !old.equals(id())) {
            motion.snap(TrackLeverLogic.degrees(position));
        }
        return result;
    }
}
