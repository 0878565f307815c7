// Stand-in for Dash Panels' BaseBlockEntity: a block entity whose full data is sent to clients.
package moth.boxxed.panels.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseBlockEntity extends BlockEntity {
    public BaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    /** Declared here so that hooks on unloading apply to every Dash Panels block entity. */
    @Override
    public void onChunkUnloaded() { super.onChunkUnloaded(); }
}
