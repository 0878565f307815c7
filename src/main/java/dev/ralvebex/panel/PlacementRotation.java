/*
 * Keeps each player's placement turn in one of two maps, chosen by whether the player's level is
 * client side, and reads and writes placement settings on item stacks. Each stack writer copies
 * the custom data tag, changes one entry, and stores it back, removing the entry when it holds its
 * default and dropping the component once the tag is empty. Readers fall back to defaults or bring
 * values into range, so an unwritten stack reads cleanly.
 */
package dev.ralvebex.panel;

import dev.ralvebex.module.UltraModules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Per-player placement turn, kept separately for client and server, plus
 * placement settings stored in the item stack's custom data.*/
public final class PlacementRotation {
    private PlacementRotation() {}

    private static final Map<UUID, Integer> CLIENT = new HashMap<>();
    private static final Map<UUID, Integer> SERVER = new HashMap<>();

    public static int offset(Player p) {
        return (p.level().isClientSide ? CLIENT : SERVER).getOrDefault(p.getUUID(), 0);
    }

    /**
     * floorMod keeps the turn in 0..3 even for negatives, e.g. -1 stores 3.
     */
    public static void set(Player p, int turn) {
        (p.level().isClientSide ? CLIENT : SERVER).put(p.getUUID(), Math.floorMod(turn, 4));
    }

    public static void clear() {
        CLIENT.clear();
        SERVER.clear();
    }

    // Panel mount: per-axis euler angles in degrees, wrapped to [-180, 180).
    private static final String KEY = "dashpanels_ultra_mount";

    public static float[] mount(Player p) {
        return mount(p.getMainHandItem());
    }

    public static float[] mount(ItemStack stack) {
        // A missing key yields an empty compound whose floats read as 0, so an unset stack gives
        // 0, 0, 0.
        var t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY);
        return new float[]{finite(t.getFloat("x")), finite(t.getFloat("y")), finite(t.getFloat("z"))};
    }

    private static float finite(float value) {
        // NaN or infinite stored values become 0; finite ones are wrapped again, so out-of-range
        // stored values still come back in [-180, 180).
        return Float.isFinite(value) ? wrap(value) : 0;
    }

    public static void mount(Player p, float x, float y, float z) {
        mount(p.getMainHandItem(), x, y, z);
    }

    public static void mount(ItemStack stack, float x, float y, float z) {
        // A non-finite angle rejects the whole call and leaves the stack unchanged.
        if (stack.isEmpty() || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return;
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        x = wrap(x); y = wrap(y); z = wrap(z);
        // Zero is checked after wrapping, so 360 on every axis also removes the key.
        if (x == 0 && y == 0 && z == 0) tag.remove(KEY);
        else {
            var nested = new CompoundTag();
            nested.putFloat("x", x); nested.putFloat("y", y); nested.putFloat("z", z);
            tag.put(KEY, nested);
        }
        // An empty tag leaves the stack with no custom data component at all rather than an empty
        // one.
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean validOffset(float v) {
        return Float.isFinite(v) && Math.abs(v) <= 16f;
    }

    private static final String SHIFT = "dashpanels_ultra_shift";

    public static float[] shift(ItemStack stack) {
        var t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(SHIFT);
        return new float[]{safe(t.getFloat("x")), safe(t.getFloat("y")), safe(t.getFloat("z"))};
    }

    private static float safe(float v) { return validOffset(v) ? v : 0f; }

    public static void shift(ItemStack stack, float x, float y, float z) {
        // Unlike mount, shift values are not wrapped or clamped; any invalid axis makes the call
        // do nothing.
        if (stack.isEmpty() || !validOffset(x) || !validOffset(y) || !validOffset(z)) return;
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (x == 0 && y == 0 && z == 0) tag.remove(SHIFT);
        else {
            var nested = new CompoundTag();
            nested.putFloat("x", x); nested.putFloat("y", y); nested.putFloat("z", z);
            tag.put(SHIFT, nested);
        }
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Placement model selector stored on the stack, clamped to 0..1. */
    public static int model(ItemStack stack) {
        int raw = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt("ultra_placement_model");
        // Stored values outside 0..1 go to the nearest end, e.g. 5 reads as 1.
        return Math.clamp(raw, 0, 1);
    }

    public static void model(ItemStack stack, int model) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Only 1 is stored; any other value removes the key and so reads back as 0.
        if (model == 1) tag.putInt("ultra_placement_model", 1);
        else tag.remove("ultra_placement_model");
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static final String PITCH = "ultra_pedal_pitch";

    public static boolean isPedal(ItemStack stack) {
        for (var kind : java.util.List.of(UltraModules.Kind.PEDAL, UltraModules.Kind.PEDAL_2, UltraModules.Kind.PEDAL_3)) {
            if (stack.is(UltraModules.ITEMS.get(kind).get())) return true;
        }
        return false;
    }

    /** Pedal turn stored on the stack, kept in 0..3. */
    public static int pedalTurn(ItemStack stack) {
        // Stored values are brought into 0..3, e.g. 5 reads as 1.
        return Math.floorMod(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt(PITCH), 4);
    }

    public static void pedalTurn(ItemStack stack, int turn) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        turn = Math.floorMod(turn, 4);
        if (turn == 0) tag.remove(PITCH);
        else tag.putInt(PITCH, turn);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void reset(ItemStack stack) {
        // Only mount and shift are cleared; the model choice and pedal turn stay on the stack.
        mount(stack, 0, 0, 0);
        shift(stack, 0, 0, 0);
    }

    private static float wrap(float a) {
        // Shifts by 180, takes a remainder made non-negative, then shifts back, giving [-180,
        // 180); e.g. 190 gives -170, -190 gives 170 and 180 gives -180.
        return ((a + 180f) % 360f + 360f) % 360f - 180f;
    }
}
