// Stand-in for Dash Panels' StrippedCableBlockEntity: a network member that outputs one bound module's signal.
package moth.boxxed.panels.content.cable.stripped;

import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.index.PanelBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StrippedCableBlockEntity extends ModulesNetworkMember {
    /** Name of the module in the network whose signal the cable gives. */
    public String boundModule = "";

    public StrippedCableBlockEntity(BlockPos pos, BlockState state) {
        super(PanelBlocks.STRIPPED_CABLE_ENTITY.get(), pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("bound_module", boundModule);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        boundModule = tag.getString("bound_module");
    }
}
