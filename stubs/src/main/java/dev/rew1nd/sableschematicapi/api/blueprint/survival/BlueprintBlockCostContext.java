// Stand-in for the Sable Schematic API's BlueprintBlockCostContext: where a cost is quoted.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.server.level.ServerLevel;

public record BlueprintBlockCostContext(ServerLevel level) {
}
