// Stand-in for Dash Panels' PushButtonModule: a strip of buttons; a use presses the one under the hit for a moment.
package moth.boxxed.panels.content.modules;

import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleHitResult;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PushButtonModule extends Module implements IMultiInput {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 8, 2, 3);
    public final ModuleConfigValue<Integer, IntTag> buttons = config(ModuleConfigValue.integer("buttons", 1));
    /** Ticks left for each pressed button. */
    private final int[] held = new int[8];

    public PushButtonModule(int x, int y) { super(PanelModules.PUSH_BUTTON.get(), x, y); }

    private int count() { return Math.clamp(buttons.get(), 1, 8); }

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 8, 3); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public void getValues(BiConsumer<String, AnalogResult> values) {
        for (int i = 0; i < count(); i++) {
            int button = i;
            values.accept(String.valueOf(i + 1), () -> held[button] > 0 ? 15 : 0);
        }
    }

    /** The hit x picks one of the equal strips. */
    @Override
    public InteractionResult onUse(ModuleHitResult hit, Level level, Player player) {
        int button = Math.clamp((int) (hit.localHit().x * 16 / getSize().x * count()), 0, count() - 1);
        if (!level.isClientSide) held[button] = 10;
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        for (int i = 0; i < held.length; i++)
            if (held[i] > 0 && --held[i] == 0 && parentBlockEntity != null) parentBlockEntity.blockChanged();
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putIntArray("held", held.clone());
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        int[] saved = tag.getIntArray("held");
        System.arraycopy(saved, 0, held, 0, Math.min(saved.length, held.length));
        return super.loadData(tag, registries);
    }
}
