// Stand-in for Dash Panels' Create panel link block entity: a network member whose entries send module signals.
package moth.boxxed.panels.compat.create.panel_link;

import moth.boxxed.panels.api.network.ModulesNetworkMember;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PanelLinkBlockEntity extends ModulesNetworkMember {
    public PanelLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
