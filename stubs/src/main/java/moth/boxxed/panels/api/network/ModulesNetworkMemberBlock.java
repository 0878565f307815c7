// Stand-in for Dash Panels' ModulesNetworkMemberBlock: an entity block whose block entity is a network member.
package moth.boxxed.panels.api.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ModulesNetworkMemberBlock extends BaseEntityBlock {
    public ModulesNetworkMemberBlock(Properties properties) {
        super(properties);
    }

    /** Whether the member here joins the member on the given face. */
    public boolean isConnecting(LevelReader level, BlockPos pos, BlockState state, Direction face) { return true; }
}
