// Stand-in for NeoForge's IClientItemExtensions: client-side hooks for an item, here its custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    BlockEntityWithoutLevelRenderer getCustomRenderer();

    /** The extensions registered for the item through RegisterClientExtensionsEvent, or null. */
    static IClientItemExtensions of(Item item) {
        // Gives null when unregistered; NeoForge gives a default instance.
        return RegisterClientExtensionsEvent.ITEMS.get(item);
    }
}
