// Stand-in for Dash Panels' MomentarySwitchModule: on while held by update, or for a moment after a use.
package moth.boxxed.panels.content.modules.momentary_switch;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MomentarySwitchModule extends Module implements IInput, IExternalUpdatable {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 2, 3, 3);
    private boolean pressed;
    private int releaseIn;

    public MomentarySwitchModule(int x, int y) { super(PanelModules.MOMENTARY_SWITCH.get(), x, y); }

    @Override public int getAnalog() { return pressed ? 15 : 0; }
    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 2, 3); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public InteractionResult onUse(Level level, Player player) {
        if (!level.isClientSide) { pressed = true; releaseIn = 10; }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (releaseIn > 0 && --releaseIn == 0) {
            pressed = false;
            if (parentBlockEntity != null) parentBlockEntity.blockChanged();
        }
    }

    @Override
    public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) {
        pressed = data.getBoolean("pressed");
        releaseIn = 0;
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("pressed", pressed);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        pressed = tag.getBoolean("pressed");
        return super.loadData(tag, registries);
    }
}
