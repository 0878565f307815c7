// Stand-in for the Sable Schematic API's BlueprintBuildBlockPayload: a block to be built, with the tag its block entity will load.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintBuildBlockPayload(BlockState state, CompoundTag effectiveBlockEntityTag) {
}
