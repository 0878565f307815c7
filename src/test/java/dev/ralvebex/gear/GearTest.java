/*
 * Tests the gear lever module, the gear and throttle logic behind it, and how it interacts with
 * pedals and gearboxes. Helper methods read the lever's output channels through its value
 * callback, call its Lua methods through the method map, and send control messages straight to
 * ControlServer as though the player sent them. One test runs a full shifting session: a click, a
 * mouse drag, a transmission save, Lua shifts, and a clutch interlock through a bound gearbox. The
 * other tests call the static layout, mode, interlock, throttle and transmission functions
 * directly, using worked values.
 */
package dev.ralvebex.gear;

import static dev.ralvebex.gear.ClutchInterlocks.*;
import static dev.ralvebex.gear.GearLayout.*;
import static dev.ralvebex.gear.GearMode.*;
import static dev.ralvebex.gear.GearboxType.*;
import static dev.ralvebex.gear.ThrottleLogic.*;
import static dev.ralvebex.gear.TransmissionLogic.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlockEntity;
import dev.ralvebex.control.ControlServer;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.compat.computercraft.IModuleArguments;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GearTest {
    static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * NONE marks a channel that the lever does not publish, for example gear_7 when the lever has
     * six gears.
     */
    static final int NONE = Integer.MIN_VALUE;

    /**
     * Every published channel passes through the callback; the value of the matching name is kept,
     * or NONE if no channel has that name.
     */
    static int out(GearLeverModule lever, String channel) {
        int[] value = {NONE};
        lever.getValues((name, result) -> { if (name.equals(channel)) value[0] = result.getAnalog(); });
        return value[0];
    }

    /**
     * Gathers the lever's Lua methods into a map by name, then calls one of them with arguments
     * that read straight from the varargs array.
     */
    static Object lua(GearLeverModule lever, String method, Object... args) {
        var methods = new HashMap<String, IModuleLuaObject.ReturnMethod<?>>();
        lever.getMethods(methods::put);
        return methods.get(method).get(new IModuleArguments() {
            public int count() { return args.length; }
            public Object get(int index) { return args[index]; }
        });
    }

    /**
     * Every message carries its operation under "op"; fill adds the operation's own fields before
     * the server handles the message.
     */
    static void send(Game game, String op, Consumer<CompoundTag> fill) {
        CompoundTag tag = new CompoundTag();
        tag.putString("op", op);
        fill.accept(tag);
        ControlServer.receive(game.player, tag);
    }

    /** Holds the session's grab key (340), moves the mouse by dy and lets go. */
    static void drag(Game game, Module lever, double dy) {
        send(game, "input", tag -> tag.putIntArray("keys", new int[]{340}));
        // The mouse message finds the lever by its panel's remote-graph id and its module name.
        send(game, "mouse", tag -> { tag.putUUID("panel", RemoteGraph.id(lever.parentBlockEntity)); tag.putString("name", lever.getName()); tag.putDouble("dy", dy); });
        send(game, "input", tag -> tag.putIntArray("keys", new int[0]));
    }

    /**
     * Every module sits at z 0.5 and only x varies; the first module of the requested class is
     * returned, so each class should appear only once on the panel.
     */
    static <M extends Module> M put(Game game, UltraPanelBlockEntity panel, ItemStack stack, double x, Class<M> type) {
        Vec3 hit = new Vec3(x, 65, 0.5);
        game.look(hit.add(0, 1.2, 0.01), hit);
        game.use(stack, POS, Direction.UP, hit);
        return panel.getModules().values().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Job 22: a click starts a shifting session, a drag picks L; gear_lever_save makes it sequential; drag and Lua shift; a gearbox clutch interlocks it. */
    @Test
    void gearLeverShiftingSession() {
        try (Game game = new Game()) {
            game.client();
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            var pedal = put(game, panel, new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.PEDAL).get()), 0.75, MachineModule.class);
            var lever = put(game, panel, new ItemStack(DashPanelsUltra.GEAR_LEVER.get()), 0.3, GearLeverModule.class);
            // An empty-hand use at the lever's spot opens the shifting session that the drag below
            // moves through.
            game.use(ItemStack.EMPTY, POS, Direction.UP, new Vec3(0.3, 65, 0.5));
            drag(game, lever, -140);
            // After an upward drag of 140, the L channel is 15, neutral is 0, mode is 2 and
            // selected_gear is 1.
            assertEquals(List.of(15, 0, 2, 1), List.of(out(lever, "L"), out(lever, "neutral"), out(lever, "mode"), out(lever, "selected_gear")));

            // The same save is sent again later, after the gearbox is bound, to show that the
            // binding overrides the requested type.
            Consumer<CompoundTag> sequential = tag -> { tag.putLong("pos", POS.asLong()); tag.putString("name", lever.getName()); tag.putUUID("id", lever.id());
                tag.putInt("gear_count", 6); tag.putString("gearbox_type", "sequential"); };
            send(game, "gear_lever_save", sequential);
            // With six gears, gear_6 is published but still 0 in neutral, and gear_7 does not
            // exist.
            assertEquals(List.of(SEQUENTIAL, NEUTRAL, 0, NONE), List.of(lever.gearboxType(), lever.mode(), out(lever, "gear_6"), out(lever, "gear_7")));
            // In sequential mode, a shorter drag of 40 moves from neutral to first gear.
            drag(game, lever, -40);
            assertEquals(List.of(1, 15), List.of(out(lever, "gear"), out(lever, "gear_1")));
            assertEquals(true, lua(lever, "shiftUp"));
            assertEquals(List.of(2, 15), List.of(lever.manualGear(), out(lever, "gear_2")));
            assertEquals(true, lua(lever, "setMode", "n"));
            assertEquals(0, lever.manualGear());

            pedal.setPedalMode(PedalMode.CLUTCH);
            BlockPos at = new BlockPos(3, 64, 0);
            // Flag 3 updates the block and notifies clients; the gearbox then takes the lever and
            // the clutch pedal as its bindings.
            game.level.setBlock(at, CreateGearbox.BLOCK.get().defaultBlockState(), 3);
            var box = (GearboxBlockEntity) game.level.getBlockEntity(at);
            box.bindLever(lever);
            box.bindPedal(pedal);
            send(game, "gear_lever_save", sequential);
            assertEquals(SELECTOR, lever.gearboxType(), "the bound gearbox sets the type");
            // Reverse is refused while the clutch pedal reads 0; at pedal signal 15 it is accepted
            // and no clutch is needed any more.
            assertEquals(false, lua(lever, "setMode", "R"));
            assertTrue(lever.needsClutch());
            pedal.signal(15);
            assertEquals(true, lua(lever, "setMode", "R"));
            assertFalse(lever.needsClutch());
        }
    }

    /** Gear logic: layout, mode ids, channels (gear -1 in reverse), selector, sequential and H-pattern shift rules, type/count changes, interlocks. */
    @Test
    void gearLogicRules() {
        try (Game game = new Game()) {
            // The expected values: count(2) is 3 and count(20) is 12; columns is 3 for five gears
            // and 4 for six.
            assertEquals(List.of(3, 12, 3, 4), List.of(count(2), count(20), columns(5), columns(6)));
            // With five gears, column 0 gives 1 and 2, column 2 gives 5 at one end and reverse
            // (-1) at the other; column -1 gives neutral (0).
            assertEquals(List.of(1, 2, 5, -1, 0, -1, 0), List.of(gear(0, -1, 5), gear(0, 1, 5), gear(2, -1, 5), gear(2, 1, 5), gear(3, -1, 6), gear(3, 1, 6), gear(-1, 1, 5)));
            assertEquals(List.of(1.0, 2.0, 2.0, 1.0, -1.0), List.of(x(0, 5), x(-1, 5), x(5, 5), y(-1), y(3)));
            // Only the lower-case name maps to DRIVE; "DRIVE" falls back to NEUTRAL.
            assertEquals(List.of(DRIVE, NEUTRAL), List.of(from("drive"), from("DRIVE")));

            var lever = new GearLeverModule(0, 0);
            // A new lever reports neutral: neutral and N are 15, gear and selected_gear are 0, and
            // gear_6 does not exist.
            assertEquals(List.of(15, 15, 0, 0, NONE), List.of(out(lever, "neutral"), out(lever, "N"), out(lever, "gear"), out(lever, "selected_gear"), out(lever, "gear_6")));
            lever.setMode(FIRST);
            assertEquals(false, lua(lever, "setMode", "H"), "the selector passes through neutral");
            lever.setMode(NEUTRAL);
            lever.setMode(REVERSE);
            // feedback(-1) reports reverse as engaged, which turns on reverse, selected_gear and R
            // and turns off neutral; shifting up from there is refused.
            lever.feedback(-1);
            assertEquals(List.of(15, 15, 1, 15, 0), List.of(out(lever, "reverse"), out(lever, "selected_gear"), out(lever, "mode"), out(lever, "R"), out(lever, "neutral")));
            assertEquals(false, lua(lever, "shiftUp"));
            lever.feedback(0);

            // Changing the type to a four-gear sequential box goes back to neutral and drops both
            // the R channel and gear_5.
            lever.configureTransmission(SEQUENTIAL, 4);
            assertEquals(List.of(NEUTRAL, 0, NONE), List.of(lever.mode(), out(lever, "R"), out(lever, "gear_5")));
            assertTrue(lever.shift(5));
            assertFalse(lever.selectManualGear(3), "sequential steps one gear");
            assertTrue(lever.selectManualGear(0));
            assertTrue(lever.shift(-1));
            // After shift(-1), gear reads -1 and reverse reads 15 while selected_gear and mode
            // read 0; the lever's own analog output is 15.
            assertEquals(List.of(-1, 15, 0, 0, 15), List.of(out(lever, "gear"), out(lever, "reverse"), out(lever, "selected_gear"), out(lever, "mode"), lever.getAnalog()));

            lever.configureTransmission(H_PATTERN, 5);
            assertEquals(0, lever.manualGear(), "a new type starts in neutral");
            assertTrue(lever.selectManualGear(4));
            assertFalse(lever.selectManualGear(2), "H-pattern passes through neutral");
            // Reducing the gear count to 3 resets the gear to neutral, but the reverse chosen next
            // is kept when the count grows to 12.
            lever.configureTransmission(H_PATTERN, 3);
            assertEquals(List.of(0, NEUTRAL), List.of(lever.manualGear(), lever.mode()));
            lever.selectManualGear(-1);
            lever.configureTransmission(H_PATTERN, 12);
            assertEquals(List.of(-1, 0), List.of(lever.manualGear(), out(lever, "gear_12")));

            // Each registered owner adds a permit supplier and may also add a pressed supplier;
            // held needs every permit true and a pressed clutch.
            boolean[] first = {true, false}, second = {true};
            Object a = new Object(), b = new Object();
            assertEquals(List.of(false, true, false), List.of(bound(lever), permits(lever), held(lever)));
            register(a, lever, () -> first[0], () -> first[1]);
            register(b, lever, () -> second[0]);
            assertFalse(held(lever), "permitted but not pressed");
            first[1] = true;
            assertTrue(held(lever));
            second[0] = false;
            // When b's permit becomes false, held and permits are both false; a lever with no
            // registrations reports not bound.
            assertEquals(List.of(false, false, false), List.of(held(lever), permits(lever), bound(new GearLeverModule(0, 0))));
            remove(b);

            var adapter = new GearLeverAdapter();
            lever.configureTransmission(SEQUENTIAL, 5);
            // beginMouse returns the drag state, which every moveMouse call of this drag reads and
            // updates.
            CompoundTag drag = adapter.beginMouse(lever);
            // With a's clutch pressed, 420 of upward travel steps from neutral to gear 3.
            adapter.moveMouse(lever, null, drag, 0, -420, false);
            assertEquals(3, lever.manualGear(), "a pressed clutch shifts one gear per unit of travel");
            remove(a);
            // With no interlock left, these three downward moves cause only one downshift, from 3
            // to 2.
            for (int dy : new int[]{150, 60, 60}) adapter.moveMouse(lever, null, drag, 0, dy, false);
            assertEquals(2, lever.manualGear(), "without a clutch one deflection shifts once");
            lever.configureTransmission(H_PATTERN, 5);
            lever.selectManualGear(1);
            adapter.apply(lever, null, Set.of("shift_up"), Set.of(), 0);
            // In the second call shift_up is in both sets, so it counts as still held and does not
            // shift again; gear 1 therefore ends at 2.
            adapter.apply(lever, null, Set.of("shift_up"), Set.of("shift_up"), 1);
            assertEquals(2, lever.manualGear(), "H-pattern keys shift through neutral, once per press");
        }
    }

    /** Throttle and transmission: decay steps, nextGear hysteresis and modes, automaticGear, canDrive and validRatio bounds. */
    @Test
    void throttleAndTransmissionRules() {
        try (Game game = new Game()) {
            // Worked values: 10 toward 0 gives 8, -7.4 gives -6, 10 toward 1 gives 7, and a small
            // value such as 0.005 or 0.5 near its target snaps to it.
            assertEquals(List.of(0f, 8f, -6f, 7f, 0f), List.of(neutralStep(0.005f, 1, 1), neutralStep(10, 0, 1), neutralStep(-7.4f, 0, 1), neutralStep(10, 1, 1), neutralStep(0.5f, 5, 1)));
            // controlledStep moves 10 toward 4 to 8 and -10 toward 0 to -8; 2.5 toward 2 lands
            // exactly on 2.
            assertEquals(List.of(8f, -8f, 2f), List.of(controlledStep(10, 4, 2), controlledStep(-10, 0, 2), controlledStep(2.5f, 2, 2)));
            assertEquals(6.3f, controlledStep(5, 9, 2), 1e-6);
            assertEquals(3.7f, controlledStep(5, -5, 2), 1e-6);

            // NEUTRAL, REVERSE and FIRST ignore the speed and give 0, -1 and 1; DRIVE gives 4 from
            // gear 1 at 0, 5 from gear 4 at 282, and stops at 3 when a limit of 3 is passed.
            assertEquals(List.of(0, -1, 1, 4, 5, 3), List.of(nextGear(NEUTRAL, 3, 999), nextGear(REVERSE, 3, 999), nextGear(FIRST, 3, 999),
                    nextGear(DRIVE, 1, 0), nextGear(DRIVE, 4, 282), nextGear(DRIVE, 1, 0, 3)));
            // From gear 2, automatic mode holds at 70 and shifts up at 71, holds at 29 and shifts
            // down at 28; reverse falls to gear 1.
            assertEquals(List.of(2, 3, 2, 1, 1), List.of(nextGear(AUTOMATIC, 2, 70), nextGear(AUTOMATIC, 2, 71), nextGear(AUTOMATIC, 2, 29), nextGear(AUTOMATIC, 2, 28), nextGear(AUTOMATIC, -1, 0)));
            // 512 × 0.9 is 460.8, so 470 keeps gear 6 and 460 drops to 5.
            assertEquals(List.of(6, 5), List.of(nextGear(AUTOMATIC, 6, 470, 6), nextGear(AUTOMATIC, 6, 460, 6)), "gear 6 holds down to 512 * 0.9");

            // The last ratio is 0.
            float[] ratios = {0.25f, 0.5f, 1f, 0};
            assertEquals(List.of(2, 1, 3, 2, 1, 1), List.of(automaticGear(1, 16, 64, 1, ratios), automaticGear(1, 15, 64, 1, ratios), automaticGear(3, 32, 64, 0.5, ratios),
                    automaticGear(3, 32, 64, 0.4, ratios), automaticGear(3, 0, 64, 0, ratios), automaticGear(3, 40, 0, 1, ratios)));
            // canDrive accepts -50 and rejects 49.9 and NaN; validRatio accepts the closed range 0
            // to 2 and rejects anything outside it, including infinity.
            assertEquals(List.of(true, false, false), List.of(canDrive(-50), canDrive(49.9f), canDrive(Float.NaN)));
            assertEquals(List.of(true, true, false, false, false), List.of(validRatio(0), validRatio(2), validRatio(2.001), validRatio(-0.001), validRatio(Double.POSITIVE_INFINITY)));
        }
    }
}
