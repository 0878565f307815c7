/*
 * Reports whether Framed Blocks is loaded and whether a stack is its hammer, comparing registry
 * ids so that no Framed Blocks class is needed.
 */
package dev.ralvebex.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/** Checks for Framed Blocks without requiring a client item class while its jar is absent. */
public final class FramedBlocksCompat {
    private static final boolean AVAILABLE = ModList.get().isLoaded("framedblocks");
    private static final ResourceLocation HAMMER = ResourceLocation.fromNamespaceAndPath("framedblocks", "framed_hammer");

    private FramedBlocksCompat() {}

    public static boolean available() {
        return AVAILABLE;
    }

    public static boolean isHammer(ItemStack stack) {
        // An empty stack or an absent mod returns false before the registry lookup.
        return AVAILABLE && !stack.isEmpty() && HAMMER.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
