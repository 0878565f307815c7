// Stand-in for the Sable Schematic API's BlueprintBlockCostRule: what placing a block, and loading its tag, costs.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.resources.ResourceLocation;

public interface BlueprintBlockCostRule {
    ResourceLocation id();

    CostQuote quotePlacement(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context);

    CostQuote quoteNbtLoad(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context);
}
