// Stand-in for the Sable Schematic API's BlueprintPlacedBlock: one blueprint block as placed into a level.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintPlacedBlock(BlueprintBlockRef ref, BlockState state, BlockPos storagePos) {
}
