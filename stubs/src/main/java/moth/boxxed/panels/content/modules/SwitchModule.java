// Stand-in for Dash Panels' SwitchModule: a toggle switch that a use flips.
package moth.boxxed.panels.content.modules;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SwitchModule extends Module implements IInput {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 2, 3, 3);
    private boolean on;

    public SwitchModule(int x, int y) { super(PanelModules.SWITCH.get(), x, y); }

    @Override public int getAnalog() { return on ? 15 : 0; }
    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 2, 3); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public InteractionResult onUse(Level level, Player player) {
        if (!level.isClientSide) on = !on;
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("active", on);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        on = tag.getBoolean("active");
        return super.loadData(tag, registries);
    }
}
