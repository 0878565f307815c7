// Stand-in for ComputerCraft's ComputerBlock: a placeable computer, whose block entity holds the computer.
package dan200.computercraft.shared.computer.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Right-clicking this block opens nothing in this stub, as it has no use handler, whereas
 * ComputerCraft opens the computer's screen.
 */
public class ComputerBlock extends BaseEntityBlock {
    public ComputerBlock(Properties properties) {
        super(properties);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ComputerBlockEntity(pos, state);
    }
}
