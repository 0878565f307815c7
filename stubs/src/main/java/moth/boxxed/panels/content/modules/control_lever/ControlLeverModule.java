// Stand-in for Dash Panels' ControlLeverModule: a lever that outputs a signal within its configured range.
package moth.boxxed.panels.content.modules.control_lever;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.commons.lang3.IntegerRange;

public class ControlLeverModule extends Module implements IInput, IExternalUpdatable {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 4, 6, 6);
    public final ModuleConfigValue<IntegerRange, IntArrayTag> outputRange = config(ModuleConfigValue.range("output", 0, 15));
    private int signal;

    public ControlLeverModule(int x, int y) { super(PanelModules.CONTROL_LEVER.get(), x, y); }

    public int getSignal() { return signal; }

    @Override public int getAnalog() { return signal; }

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 4, 6); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) {
        if (data.contains("signal")) signal = Math.clamp(data.getInt("signal"), outputRange.get().getMinimum(), outputRange.get().getMaximum());
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("signal", signal);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        boolean loaded = super.loadData(tag, registries);
        update(null, tag, registries);
        return loaded;
    }
}
