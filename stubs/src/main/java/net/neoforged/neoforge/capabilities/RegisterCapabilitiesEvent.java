// Stand-in for NeoForge's RegisterCapabilitiesEvent: mod-bus event that fills the capabilities' provider tables.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                  ICapabilityProvider<? super BE, C, T> provider) {
        // Overwrites an earlier provider for the type; NeoForge keeps all and tries each.
        capability.providers.put(type, (ICapabilityProvider<? super BlockEntity, C, T>) provider);
    }
}
