/*
 * Models a turnable valve whose angle accumulates without bound and whose turning direction drives
 * two outputs. Turns arrive from Lua calls or player packets through turnBy, which also sets a
 * short expiry; the server tick clears the direction once it passes, so the outputs stay active
 * only while turns keep coming. On the client, tick eases a rendered angle toward the synced one,
 * and renderAngle interpolates it between ticks.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.MachineStateSync;

import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ValveModule extends MachineModule implements IMultiInput {
    private double angle, renderedAngle, previousAngle;
    private boolean initialized;
    private int direction;
    /**
     * After loading this is -1, so any loaded direction clears on the next server tick.
     */
    private long expires = -1;
    private final AnalogResult positiveOutput = () -> direction > 0 ? 15 : 0,
            negativeOutput = () -> direction < 0 ? 15 : 0;

    public ValveModule(UltraModules.Kind kind, int x, int y) {
        super(kind, x, y);
    }

    public double angle() { return angle; }
    public int direction() { return direction; }
    /**
     * A non-finite angle leaves both angle and direction unchanged; the direction is reduced to
     * -1, 0 or 1.
     */
    public void acceptState(double targetAngle, int turnDirection) {
        if (Double.isFinite(targetAngle)) {
            angle = targetAngle;
            direction = Integer.signum(turnDirection);
        }
    }

    /**
     * Wraps into 0..360 even for negative angles, e.g. -30 gives 330.
     */
    public double phase() { return (angle % 360.0 + 360.0) % 360.0; }

    public double renderAngle(float partialTicks) {
        return previousAngle + (renderedAngle - previousAngle) * partialTicks;
    }

    @Override
    public void getMethods(BiConsumer<String, IModuleLuaObject.ReturnMethod<?>> methods) {
        methods.accept("getAngle", args -> angle());
        methods.accept("turn", args -> {
            if (args.count() != 1 || !(args.get(0) instanceof Number value) || !Double.isFinite(value.doubleValue())) return false;
            turnBy(value.doubleValue());
            return true;
        });
        methods.accept("stop", args -> {
            stopTurning();
            return true;
        });
    }

    public void turnBy(double delta) {
        if (!Double.isFinite(delta) || delta == 0) return;
        // One turn is capped at a full revolution each way; the direction follows the sign of the
        // delta and lasts three ticks unless renewed, with absolute time 3 used when there is no
        // level.
        delta = Math.clamp(delta, -360.0, 360.0);
        angle += delta;
        direction = delta > 0 ? 1 : -1;
        expires = parentBlockEntity == null || parentBlockEntity.getLevel() == null ? 3 : parentBlockEntity.getLevel().getGameTime() + 3;
        changed();
    }

    public void stopTurning() {
        if (direction != 0) {
            direction = 0;
            changed();
        }
    }

    private void changed() {
        if (parentBlockEntity == null) return;
        parentBlockEntity.setChanged();
        MachineStateSync.changed(this);
    }

    @Override
    public void getValues(BiConsumer<String, AnalogResult> values) {
        values.accept("1", positiveOutput);
        values.accept("2", negativeOutput);
    }

    @Override
    public void update(ServerPlayer player, CompoundTag tag, HolderLookup.Provider registry) {
        // A stop request takes priority over a delta in the same tag.
        if (tag.getBoolean("stop")) stopTurning();
        else if (tag.contains("delta_angle")) turnBy(tag.getDouble("delta_angle"));
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) {
            previousAngle = renderedAngle;
            // Closes half the remaining gap each tick, e.g. from 0 toward 90 it renders 45, then
            // 67.5.
            renderedAngle += (angle - renderedAngle) * 0.5;
        } else if (direction != 0 && level.getGameTime() >= expires) {
            stopTurning();
        }
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putDouble("valve_angle", angle);
        tag.putInt("valve_direction", direction);
        return super.saveData(tag, provider);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider provider) {
        // Without valve_angle, the angle is the int signal times 20 degrees, e.g. 3 gives 60.
        angle = tag.contains("valve_angle") ? tag.getDouble("valve_angle") : tag.getInt("signal") * 20.0;
        if (!Double.isFinite(angle)) angle = 0;
        direction = Integer.signum(tag.getInt("valve_direction"));
        expires = -1;
        // Only the first load snaps the rendered angles; later loads leave them alone, so the
        // client tick eases toward the new angle.
        if (!initialized) {
            renderedAngle = previousAngle = angle;
            initialized = true;
        }
        return super.loadData(tag, provider);
    }
}
