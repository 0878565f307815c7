// Stand-in for the Sable Schematic API's BlueprintSavedBlock: one block as saved into a blueprint.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintSavedBlock(int blueprintSubLevelId, BlockPos localPos, BlockPos storagePos, BlockState state,
                                  BlockEntity blockEntity, CompoundTag blockEntityTag) {
    public BlueprintBlockRef ref() {
        return new BlueprintBlockRef(blueprintSubLevelId, localPos);
    }
}
