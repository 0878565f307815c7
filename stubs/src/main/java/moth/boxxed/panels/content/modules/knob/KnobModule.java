// Stand-in for Dash Panels' KnobModule: a rotary knob whose angle, within its configured range, gives a signal.
package moth.boxxed.panels.content.modules.knob;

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

public class KnobModule extends Module implements IInput, IExternalUpdatable {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 4, 3, 4);
    /** Degrees. */
    public final ModuleConfigValue<IntegerRange, IntArrayTag> angleRange = config(ModuleConfigValue.range("angle", 0, 270));
    private int angle;

    public KnobModule(int x, int y) { super(PanelModules.KNOB.get(), x, y); }

    public int getAngle() { return angle; }

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 4, 4); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public int getAnalog() {
        IntegerRange range = angleRange.get();
        int span = range.getMaximum() - range.getMinimum();
        return span <= 0 ? 0 : Math.round((angle - range.getMinimum()) * 15f / span);
    }

    @Override
    public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) {
        if (data.contains("angle")) angle = Math.clamp(data.getInt("angle"), angleRange.get().getMinimum(), angleRange.get().getMaximum());
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("angle", angle);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        boolean loaded = super.loadData(tag, registries);
        update(null, tag, registries);
        return loaded;
    }
}
