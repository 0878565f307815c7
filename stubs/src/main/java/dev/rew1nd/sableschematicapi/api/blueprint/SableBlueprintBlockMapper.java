// Stand-in for the Sable Schematic API's SableBlueprintBlockMapper: adjusts a block entity's tag on save and around its load on place.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface SableBlueprintBlockMapper {
    CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original);

    void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag);

    void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag tag);
}
