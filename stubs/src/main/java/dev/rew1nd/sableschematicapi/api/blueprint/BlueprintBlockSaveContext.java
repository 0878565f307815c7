// Stand-in for the Sable Schematic API's BlueprintBlockSaveContext: what a mapper sees while one block entity is saved.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public record BlueprintBlockSaveContext(BlueprintSaveSession session, BlockPos storagePos, BlockEntity blockEntity) {
    public CompoundTag saveDefaultBlockEntityTag() {
        return blockEntity.saveWithoutMetadata(session.level().registryAccess());
    }
}
