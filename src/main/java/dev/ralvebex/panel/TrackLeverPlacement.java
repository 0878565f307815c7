/*
 * Reads and writes the track lever's placement settings, a mirror flag and a lowering in pixels,
 * in an item's custom data. Each setter edits a copy of the tag and removes the component entirely
 * when the tag ends up empty, so default values leave no data on the stack. Lowering is clamped by
 * TrackLeverMount on both read and write.
 */
package dev.ralvebex.panel;

import dev.ralvebex.module.TrackLeverMount;
import dev.ralvebex.module.UltraModules;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Stores the track lever's mirror and lowering settings in the item's custom data before placement. */
public final class TrackLeverPlacement {
    private static final String KEY = "dashpanels_ultra_track_mirror";
    private static final String DEPTH = "dashpanels_ultra_track_lowering";

    public static boolean isItem(ItemStack stack) {
        return stack.is(UltraModules.ITEMS.get(UltraModules.Kind.TRACK_CONTROL_LEVER).get());
    }

    public static boolean mirrored(ItemStack stack) {
        // A missing key reads as false.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(KEY);
    }

    public static void mirrored(ItemStack stack, boolean mirrored) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (mirrored) tag.putBoolean(KEY, true); else tag.remove(KEY);
        // Dropping an empty component keeps default stacks equal to untouched ones.
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int lowering(ItemStack stack) {
        // A missing key reads as 0 before clamping.
        return TrackLeverMount.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt(DEPTH));
    }

    public static void lowering(ItemStack stack, int pixels) {
        pixels = TrackLeverMount.clamp(pixels);
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Zero is the default, so it is removed rather than stored.
        if (pixels == 0) tag.remove(DEPTH);
        else tag.putInt(DEPTH, pixels);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private TrackLeverPlacement() {}
}
