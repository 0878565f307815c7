// Stand-in for the Sable Schematic API's BlueprintBlockRef: a block of a blueprint, by sub-level id and local position.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
}
