// Stand-in for the Sable Schematic API's BlueprintBlockPlaceContext: what a mapper sees while one block entity is placed.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record BlueprintBlockPlaceContext(BlueprintPlaceSession session, ServerLevel level, BlockPos storagePos) {
}
