// Stand-in for the Sable Schematic API's SableBlueprintEvent: blueprint-wide data written after saving and read after placing.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface SableBlueprintEvent {
    ResourceLocation id();

    void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data);

    void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data);
}
