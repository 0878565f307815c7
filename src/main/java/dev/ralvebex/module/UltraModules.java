/*
 * Declares every module kind with its registry id and footprint, and registers an item and a
 * module type for each when the class first loads. The module-type factory picks the
 * implementation for each kind, and adapters separately registers keyboard and mouse adapters for
 * the kinds that take control input. init does nothing itself; calling it only forces class
 * loading so the static registration runs.
 */
package dev.ralvebex.module;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.control.KeyboardAdapters;

import java.util.EnumMap;
import java.util.Map;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class UltraModules {
    public enum Kind {
        /**
         * The two numbers after each id are stored as width and depth.
         */
        PEDAL("pedal", 4, 7), ROTARY("vehicle_knob", 6, 6), ROTARY_GROUP("vehicle_knob_2", 6, 7), LEVER("signal_lever", 8, 6),
        STEERING("soviet_steering_wheel", 10, 10),
        DUCK("bobble_duck", 4, 4), FAN("desk_propeller", 6, 6), MUG("coffee_mug", 3, 3), CAKE("bouncing_cake", 6, 6),
        STATUE("birthday_statue", 5, 4), CREATOR_STATUE("creator_statue", 5, 4), CODEX_STATUE("codex_statue", 5, 4),
        AIRCRAFT_LEVER("aircraft_lever", 4, 10),
        PEDAL_2("pedal_2", 4, 10), PEDAL_3("pedal_3", 6, 7),
        FLIGHT_YOKE("flight_yoke", 6, 6),
        MONITOR("monitor", 10, 6),
        KEYBOARD("keyboard", 16, 8), ANTIQUE_KEYBOARD("antique_keyboard", 16, 8),
        MONITOR_COMPUTER("monitor_computer", 12, 10),
        TRACK_CONTROL_LEVER("track_control_lever", 2, 2),
        SPEEDOMETER("speedometer", 5, 5);

        public final String id;
        public final int width, depth;
        Kind(String id, int width, int depth) { this.id = id; this.width = width; this.depth = depth; }
        /**
         * Kinds declared from DUCK onward count as toys unless excluded here, which leaves DUCK,
         * FAN, MUG, CAKE and the three statues; a new kind added after DUCK becomes a toy unless
         * it is added to this list.
         */
        public boolean toy() { return ordinal() >= DUCK.ordinal() && this != SPEEDOMETER && this != TRACK_CONTROL_LEVER && this != AIRCRAFT_LEVER && !pedal() && this != FLIGHT_YOKE && this != MONITOR && this != MONITOR_COMPUTER && !keyboard(); }
        public boolean keyboard() { return this == KEYBOARD || this == ANTIQUE_KEYBOARD; }
        public boolean pedal() { return this == PEDAL || this == PEDAL_2 || this == PEDAL_3; }
        public boolean rotary() { return this == ROTARY || this == ROTARY_GROUP; }
    }

    public static final Map<Kind, DeferredItem<Item>> ITEMS = new EnumMap<>(Kind.class);
    public static final Map<Kind, DeferredHolder<ModuleType<?>, ModuleType<Module>>> TYPES = new EnumMap<>(Kind.class);

    static {
        for (Kind kind : Kind.values()) {
            // Only the two monitor kinds stack to 1.
            DeferredItem<Item> item = DashPanelsUltra.ITEMS.register(kind.id, () -> new Item(kind == Kind.MONITOR || kind == Kind.MONITOR_COMPUTER ? new Item.Properties().stacksTo(1) : new Item.Properties()));
            ITEMS.put(kind, item);
            // Checks run in order, so SPEEDOMETER and toys match before the specific kinds;
            // anything unmatched, such as the pedals and LEVER, falls back to AnalogMachineModule.
            TYPES.put(kind, DashPanelsUltra.MODULES.register(kind.id, () -> new ModuleType((x, y) -> kind == Kind.SPEEDOMETER ? new SpeedometerModule(x, y) : kind.toy() ? new DecorationModule(kind, x, y) : kind == Kind.TRACK_CONTROL_LEVER ? new TrackControlLeverModule(x, y) : kind == Kind.STEERING ? new SteeringWheelModule(x, y) : kind == Kind.AIRCRAFT_LEVER ? new AircraftLeverModule(x, y) : kind == Kind.FLIGHT_YOKE ? new FlightYokeModule(x, y) : kind == Kind.MONITOR ? new MonitorModule(x, y) : kind == Kind.MONITOR_COMPUTER ? new DiskComputerModule(x, y) : kind.keyboard() ? new KeyboardModule(kind == Kind.ANTIQUE_KEYBOARD, x, y) : kind.rotary() ? new ValveModule(kind, x, y) : new AnalogMachineModule(kind, x, y), item.get())));
        }
    }

    public static void init() {}

    public static void adapters() {
        for (Kind kind : Kind.values()) {
            // Toys, the speedometer, LEVER, monitors and keyboards get no adapter; the track
            // lever, steering wheel and flight yoke get their own, and the rest, such as pedals,
            // rotaries and the aircraft lever, share MachineAdapter.
            if (kind.toy() || kind == Kind.SPEEDOMETER || kind == Kind.LEVER || kind == Kind.MONITOR || kind == Kind.MONITOR_COMPUTER || kind.keyboard()) continue;
            KeyboardAdapters.register(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", kind.id), kind == Kind.TRACK_CONTROL_LEVER ? new TrackLeverAdapter() : kind == Kind.STEERING ? new SteeringAdapter() : kind == Kind.FLIGHT_YOKE ? new FlightYokeAdapter() : new MachineAdapter());
        }
    }
}
