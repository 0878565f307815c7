/*
 * Exposes the Create-compat gearbox block entity to ComputerCraft as an "ultra_gearbox"
 * peripheral. It is only registered from CcCompat's capability listener, and only when Create is
 * loaded. Getters read the gearbox's state directly. Setters fetch the settings tag, change a
 * field and pass the whole tag to configure, and Lua receives configure's boolean result.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlockEntity;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class CreateCc {
    private CreateCc() {}

    static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                PeripheralCapability.get(),
                CreateGearbox.ENTITY.get(),
                (box, side) -> new GearboxPeripheral(box)
        );
    }

    /**
     * A new wrapper is made per capability query, so equality compares the wrapped gearbox by
     * identity: two wrappers of the same block entity count as the same peripheral.
     */
    public static final class GearboxPeripheral implements IPeripheral {
        private final GearboxBlockEntity box;

        public GearboxPeripheral(GearboxBlockEntity box) {
            this.box = box;
        }

        @Override
        public String getType() {
            return "ultra_gearbox";
        }

        @Override
        public Object getTarget() {
            return box;
        }

        @Override
        public boolean equals(IPeripheral other) {
            return other instanceof GearboxPeripheral peripheral && peripheral.box == box;
        }

        /**
         * mainThread = true makes ComputerCraft run these calls on the server thread, where the
         * block entity can be read and changed.
         */
        @LuaFunction(mainThread = true)
        public final int getGear() {
            return box.selectedGear();
        }

        @LuaFunction(mainThread = true)
        public final float getRatio() {
            return box.ratio();
        }

        @LuaFunction(mainThread = true)
        public final Map<String, Object> getSettings() {
            // Copies the float list into Java types that ComputerCraft converts to a Lua table. A
            // missing or wrongly typed "ratios" entry yields an empty list.
            CompoundTag settings = box.settings();
            ListTag list = settings.getList("ratios", Tag.TAG_FLOAT);
            ArrayList<Float> ratios = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) ratios.add(list.getFloat(i));
            return Map.of(
                    "ratios", ratios,
                    "acceleration", box.acceleration(),
                    "pedalConnected", settings.getBoolean("pedal_connected"),
                    "gearCount", box.gearCount(),
                    "gearboxType", box.gearboxType().id()
            );
        }

        @LuaFunction(mainThread = true)
        public final boolean setAcceleration(double value) {
            // NaN and infinities are refused before the tag is touched; finite doubles are
            // narrowed to float.
            if (!Double.isFinite(value)) return false;
            CompoundTag settings = box.settings();
            settings.putFloat("acceleration", (float) value);
            return box.configure(settings);
        }

        @LuaFunction(mainThread = true)
        public final boolean setRatios(Map<?, ?> values) {
            // Accepts 4 to 13 entries. Keys are looked up as 1 to size, so a table with gaps or
            // non-numeric keys fails at the first missing index.
            if (values.size() < 4 || values.size() > 13) return false;
            CompoundTag settings = box.settings();
            ListTag list = new ListTag();
            // Lua tables arrive with 1-based numeric keys as doubles
            for (int i = 1; i <= values.size(); i++) {
                Object value = values.get((double) i);
                if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                    // Returning here means configure is never called, so the gearbox keeps its
                    // previous ratios.
                    return false;
                }
                list.add(FloatTag.valueOf(number.floatValue()));
            }
            settings.put("ratios", list);
            // The gear count is one less than the number of ratios, e.g. 5 ratios store gear_count
            // 4.
            settings.putInt("gear_count", list.size() - 1);
            return box.configure(settings);
        }
    }
}
