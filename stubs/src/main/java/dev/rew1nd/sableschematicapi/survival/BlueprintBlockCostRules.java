// Stand-in for the Sable Schematic API's cost rules: a rule per block, and the default cost of one block item.
package dev.rew1nd.sableschematicapi.survival;

import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostContext;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostRule;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBuildBlockPayload;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostLine;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostQuote;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostSeverity;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostTiming;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class BlueprintBlockCostRules {
    private static final Map<Block, BlueprintBlockCostRule> RULES = new HashMap<>();

    private BlueprintBlockCostRules() {
    }

    public static void register(Block block, BlueprintBlockCostRule rule) {
        RULES.put(block, rule);
    }

    public static BlueprintBlockCostRule get(Block block) {
        return RULES.get(block);
    }

    // One item of the block itself.
    public static CostQuote quoteDefaultPlacement(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context) {
        Block block = payload.state().getBlock();
        ItemStack stack = new ItemStack(block);
        return new CostQuote(List.of(new CostLine(BuiltInRegistries.BLOCK.getKey(block), stack, stack.getHoverName())),
                CostTiming.COMMIT, CostSeverity.NORMAL);
    }
}
