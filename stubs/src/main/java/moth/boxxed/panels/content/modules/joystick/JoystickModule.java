// Stand-in for Dash Panels' JoystickModule: a two-axis stick with a trigger, driven by update tags.
package moth.boxxed.panels.content.modules.joystick;

import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class JoystickModule extends Module implements IMultiInput, IExternalUpdatable {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 4, 5, 4);
    /** Stick position, -1..1 per axis. */
    public float stickX, stickY;
    public boolean triggered;

    public JoystickModule(int x, int y) { super(PanelModules.JOYSTICK.get(), x, y); }

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 4, 4); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public void getValues(BiConsumer<String, AnalogResult> values) {
        values.accept("left", () -> Math.round(Math.max(0, -stickX) * 15));
        values.accept("right", () -> Math.round(Math.max(0, stickX) * 15));
        values.accept("up", () -> Math.round(Math.max(0, -stickY) * 15));
        values.accept("down", () -> Math.round(Math.max(0, stickY) * 15));
        values.accept("trigger", () -> triggered ? 15 : 0);
    }

    @Override
    public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) {
        if (data.contains("stick_x")) stickX = Math.clamp(data.getFloat("stick_x"), -1, 1);
        if (data.contains("stick_y")) stickY = Math.clamp(data.getFloat("stick_y"), -1, 1);
        if (data.contains("triggered")) triggered = data.getBoolean("triggered");
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putFloat("stick_x", stickX);
        tag.putFloat("stick_y", stickY);
        tag.putBoolean("triggered", triggered);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        update(null, tag, registries);
        return super.loadData(tag, registries);
    }
}
