// Stand-in for Dash Panels' ModuleType: makes modules of one kind and names the item that places them.
package moth.boxxed.panels.api.module;

import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ModuleType<T extends Module> {
    private final Factory<T> factory;
    public final Item associatedItem;

    public ModuleType(Factory<T> factory, Item associatedItem) {
        this.factory = factory;
        this.associatedItem = associatedItem;
    }

    public T create(int x, int y) { return factory.create(x, y); }

    /** The registered type whose item this is, or null. */
    public static ModuleType<?> getTypeFromItem(Item item) {
        if (item != null) for (ModuleType<?> type : ModulesRegistry.MODULE_REGISTRY) if (type.associatedItem == item) return type;
        return null;
    }

    public static boolean isRegisteredModule(Item item) { return getTypeFromItem(item) != null; }

    /** The registry name, or null when the type is not registered. */
    public static ResourceLocation getKey(ModuleType<?> type) { return ModulesRegistry.MODULE_REGISTRY.getKey(type); }

    @FunctionalInterface
    public interface Factory<T extends Module> {
        T create(int x, int y);
    }
}
