// Stand-in for ComputerCraft's ComputerBlockEntity: the block entity of a placed computer.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.shared.ModRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ComputerBlockEntity extends AbstractComputerBlockEntity {
    public ComputerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.BlockEntities.COMPUTER_NORMAL.get(), pos, state);
    }
}
