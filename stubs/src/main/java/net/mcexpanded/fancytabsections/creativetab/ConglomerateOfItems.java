// Stand-in for FancyTabSections' ConglomerateOfItems: the entries of a tab section, items or registry-dependent providers.
package net.mcexpanded.fancytabsections.creativetab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ConglomerateOfItems {
    @FunctionalInterface
    public interface RegistryDependentEntry {
        Collection<ItemStack> add(HolderLookup.Provider registries);
    }

    // ItemLike or RegistryDependentEntry elements, in display order.
    public final List<Object> conglomerate = new ArrayList<>();

    public void add(ItemLike item) {
        conglomerate.add(item);
    }

    public List<ItemStack> build(HolderLookup.Provider registries) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Object entry : conglomerate) {
            if (entry instanceof RegistryDependentEntry provider) stacks.addAll(provider.add(registries));
            else stacks.add(new ItemStack((ItemLike) entry));
        }
        return stacks;
    }
}
