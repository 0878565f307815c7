// Stand-in for the Sable Schematic API's mapper registry: one mapper per block.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public final class SableBlueprintMapperRegistry {
    private static final Map<Block, SableBlueprintBlockMapper> MAPPERS = new HashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    public static void register(Block block, SableBlueprintBlockMapper mapper) {
        MAPPERS.put(block, mapper);
    }

    public static SableBlueprintBlockMapper get(Block block) {
        return MAPPERS.get(block);
    }
}
