// Stand-in for Dash Panels' IndicatorBulbModule: a lamp lit by a signal.
package moth.boxxed.panels.content.modules;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IndicatorBulbModule extends Module implements IOutput {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 2, 2, 2);
    private int value;

    public IndicatorBulbModule(int x, int y) { super(PanelModules.INDICATOR_BULB.get(), x, y); }

    @Override public void setAnalog(int value) { this.value = Math.clamp(value, 0, 15); }
    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 2, 2); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("value", value);
        tag.putBoolean("lit", value > 0);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        value = tag.getInt("value");
        return super.loadData(tag, registries);
    }
}
