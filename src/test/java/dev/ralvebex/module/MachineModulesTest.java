/*
 * Tests the machine modules (pedal, signal lever, valves, steering wheel, flight yoke, aircraft
 * lever and track lever) through real client input, control-session keys and ComputerCraft Lua.
 * The static game and panel are set by start(), and every helper reads them, so each test must
 * call start() first. put places a module and finds it by the top-centre position that top()
 * computes, click and button press the real right mouse button, and out reads a channel. drive
 * enables the panel as a controller, saves the changed binding rows and opens a session, after
 * which keys sends the held key codes.
 */
package dev.ralvebex.module;

import static moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dan200.computercraft.api.lua.IDynamicLuaObject;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.cc.UltraPanelPeripheral;
import dev.ralvebex.control.ControlServer;
import dev.ralvebex.module.UltraModules.Kind;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.panel.PlacementRotation;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MachineModulesTest {
    static final BlockPos POS = new BlockPos(0, 64, 0);

    /**
     * These fields are shared by all tests, so the tests cannot run in parallel with each other.
     */
    static Game game;
    static UltraPanelBlockEntity panel;

    /** A fresh game with the client joined and an Ultra panel at POS. */
    static Game start() {
        game = new Game();
        game.client();
        game.place(DashPanelsUltra.PANEL.get(), POS);
        game.tick(1);
        panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
        return game;
    }

    /** The player uses stack on the panel's top at (x, z); returns the module placed there. */
    @SuppressWarnings("unchecked")
    static <M extends Module> M put(ItemStack stack, double x, double z) {
        Vec3 hit = new Vec3(x, 65, z);
        game.look(hit.add(0, 1.2, 0.01), hit);
        game.use(stack, POS, Direction.UP, hit);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(1);
        // Matching uses only x and z, because the distance is measured at the module's own top
        // height; 0.06 allows about 0.245 blocks of offset.
        return (M) panel.getModules().values().stream().filter(m -> top(m).distanceToSqr(x, top(m).y, z) < 0.06).findFirst().orElseThrow();
    }

    static <M extends Module> M put(Kind kind, double x, double z) {
        return put(new ItemStack(UltraModules.ITEMS.get(kind).get()), x, z);
    }

    static Vec3 top(Module module) {
        var box = module.getVoxelShape().bounds();
        // The top centre of the module's bounding box is moved through the module matrix into
        // panel space, then into world space by adding POS.
        Vector3f c = panel.moduleMatrix(module).transformPosition(new Vector3f((float) (box.minX + box.maxX) / 2, (float) box.maxY, (float) (box.minZ + box.maxZ) / 2));
        return new Vec3(c.x, c.y, c.z).add(Vec3.atLowerCornerOf(POS));
    }

    static Vec3 aim(Module module) {
        game.look(top(module).add(0, 1.2, 0.01), top(module));
        return top(module);
    }

    /** The client player aims at the module and presses the right mouse button with an empty hand, keeping it down. */
    static void click(Module module) {
        aim(module);
        button(GLFW.GLFW_PRESS);
    }

    /** The right mouse button goes down or up through MouseHandler, then a tick runs (a hold ends once it is up). */
    static void button(int action) {
        var mc = game.client();
        // The arguments are the window handle, the button, the action (press or release) and
        // modifiers 0.
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, action, 0);
        game.tick(1);
    }

    /** Moves the real mouse dy pixels through MouseHandler (-600 is -90 degrees of pitch at the default sensitivity). */
    static void mouse(double dy) {
        var mc = game.client();
        // onMove takes absolute cursor coordinates, so dy is added to the current y position.
        mc.mouseHandler.onMove(mc.getWindow().getWindow(), mc.mouseHandler.xpos(), mc.mouseHandler.ypos() + dy);
    }

    /** A raw channel value (MIN_VALUE if missing). */
    static int out(Module module, String channel) {
        int[] value = {Integer.MIN_VALUE};
        ((IMultiInput) module).getValues((name, result) -> { if (name.equals(channel)) value[0] = result.getAnalog(); });
        return value[0];
    }

    /** Calls a module's Lua method through the panel's control_panel peripheral. */
    static Object lua(Module module, String method, Object... args) {
        try {
            // The peripheral is read from the panel's top face; the method is found by its
            // position in getMethodNames, and tasks run at once inside the call.
            var peripheral = (UltraPanelPeripheral) PeripheralCapability.get().getCapability(game.level, POS, Direction.UP);
            IDynamicLuaObject object = peripheral.getModule(module.getName());
            int index = Arrays.asList(object.getMethodNames()).indexOf(method);
            return object.callMethod(task -> MethodResult.of(task.execute()), index, new ObjectArguments(args)).getResult()[0];
        } catch (Exception e) {
            // Checked exceptions from the Lua call become test failures.
            throw new AssertionError(e);
        }
    }

    static void send(String op, Consumer<CompoundTag> fill) {
        CompoundTag tag = new CompoundTag();
        tag.putString("op", op);
        // The selected hotbar slot is sent with every message, so the server knows which held
        // stack the operation refers to.
        tag.putInt("slot", game.player.getInventory().selected);
        fill.accept(tag);
        ControlServer.receive(game.player, tag);
    }

    /** Enables the panel as a controller, saves the edited binding rows, starts a drive session. */
    static void drive(Consumer<CompoundTag> rows) {
        RemoteGraph.register(panel);
        RemoteData.get(game.level).setEnabled(RemoteGraph.id(panel), true);
        // The configure snapshot supplies the current binding rows; each row passes through the
        // given consumer before the whole snapshot goes back as a save.
        CompoundTag save = ControlServer.snapshot(panel, "configure");
        save.putString("op", "save");
        save.getList("rows", Tag.TAG_COMPOUND).forEach(row -> rows.accept((CompoundTag) row));
        ControlServer.receive(game.player, save);
        ControlServer.start(panel, game.player);
        // A client tick lets the client take up the newly started session.
        game.client().tick();
    }

    static Consumer<CompoundTag> bind(Module module, String action, int key) {
        // Only the row for this module's action gets the key; all other rows are left as they are.
        return row -> { if (row.getString("name").equals(module.getName()) && row.getString("action").equals(action)) row.putInt("key", key); };
    }

    static void keys(int... keys) {
        send("input", tag -> tag.putIntArray("keys", keys));
    }

    /** Job 16: a pedal drags 0..15 with the real mouse through the client hold and drops on release, another mod's wrench cycles its role, Lua gets/sets it; the signal lever toggles. */
    @Test
    void pedalsAndSignalLever() {
        try (Game game = start()) {
            MachineModule pedal = put(Kind.PEDAL_2, 0.3, 0.5), lever = put(Kind.LEVER, 0.75, 0.5);
            click(pedal);
            var mc = game.client();
            float pitch = mc.player.getXRot();
            mouse(0);                                   // the first move after the grab only sets the position
            // A rise of 600 pixels moves the pedal to 8; 3000 more saturates it at 15, and 30
            // ticks later the value still holds while the button is down.
            mouse(-600);
            assertEquals(8, pedal.getAnalog());
            assertEquals(pitch, mc.player.getXRot(), "the hold took the motion, so the view stays");
            mouse(-3000);
            game.tick(30);
            assertEquals(15, pedal.getAnalog(), "the held pedal is resent, so it does not release");
            button(GLFW.GLFW_RELEASE);
            // Releasing the button drops the pedal back to 0.
            assertEquals(0, pedal.getAnalog());

            click(lever);
            assertEquals(15, lever.getAnalog());
            click(lever);
            assertEquals(0, lever.getAnalog());

            Item wrench = new Item(new Item.Properties());
            // A new item added to the wrench tag works like a wrench; three uses step the pedal
            // through BRAKE, CLUTCH and GAS, ending on gas.
            Item.TAGS.get(PanelTags.Items.WRENCH).add(wrench);
            for (PedalMode mode : new PedalMode[]{PedalMode.BRAKE, PedalMode.CLUTCH, PedalMode.GAS}) {
                game.use(new ItemStack(wrench), POS, Direction.UP, aim(pedal));
                assertEquals(mode, pedal.pedalMode());
            }
            assertEquals("Pedal: gas", game.lastMessage());

            // 7.9 becomes 7 on the pedal; 16 is refused and the value stays 7.
            assertEquals(true, lua(pedal, "setValue", 7.9));
            assertEquals(7, lua(pedal, "getValue"));
            assertEquals(false, lua(pedal, "setValue", 16));
            assertEquals(7, pedal.getAnalog());
        }
    }

    /** Job 17: vehicle knobs are named Valve1/Valve2 and turn channels 1 and 2 by hold, keys and Lua turn/stop/getAngle. */
    @Test
    void valveTurnsByHoldKeysAndLua() {
        try (Game game = start()) {
            ValveModule valve = put(Kind.ROTARY, 0.25, 0.3), group = put(Kind.ROTARY_GROUP, 0.7, 0.3), second = put(Kind.ROTARY, 0.25, 0.75);
            // The first rotary is Valve1 and the group is Valve2; a second rotary gets Valve1_2
            // rather than a new number.
            assertEquals(List.of("Valve1", "Valve2", "Valve1_2"), List.of(valve.getName(), group.getName(), second.getName()));

            click(valve);
            mouseMove(90, 0);
            // A 90° turn drives channel 1 to 15 and leaves channel 2 at 0; releasing the button
            // zeroes channel 1.
            assertEquals(List.of(15, 0, 90.0), List.of(out(valve, "1"), out(valve, "2"), valve.angle()));
            button(GLFW.GLFW_RELEASE);
            assertEquals(0, out(valve, "1"));

            drive(bind(valve, "negative", GLFW.GLFW_KEY_A));
            keys(GLFW.GLFW_KEY_A);
            game.tick(2);
            // The key bound to "negative" drives channel 2 and turns the valve back from 90° to
            // 63°.
            assertEquals(List.of(0, 15, 63.0), List.of(out(valve, "1"), out(valve, "2"), valve.angle()));
            keys();
            assertEquals(0, out(valve, "2"));

            // turn is accepted and getAngle then reports 423°, with channel 1 on until stop; a NaN
            // turn is refused.
            assertEquals(true, lua(valve, "turn", 400));
            assertEquals(423.0, lua(valve, "getAngle"));
            assertEquals(15, out(valve, "1"));
            lua(valve, "stop");
            assertEquals(0, out(valve, "1"));
            assertEquals(false, lua(valve, "turn", Double.NaN));
        }
    }

    /** Job 18: mount, shift and model set while placing reach the wheel; hold-steer and horn drive left/right/button/horn; wheel_save sets speed and model; keys and Lua steer. */
    @Test
    void steeringWheel() {
        try (Game game = start()) {
            var stack = new ItemStack(UltraModules.ITEMS.get(Kind.STEERING).get(), 2);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // These operations set the model, shift and mount on the held stack before placing, so
            // the new wheel reads them.
            for (String op : new String[]{"wheel_model", "wheel_shift", "wheel_mount"})
                send(op, tag -> { tag.putInt("model", 1); tag.putFloat("x", 2); tag.putFloat("y", 12); });
            SteeringWheelModule wheel = put(stack, 0.5, 0.5);
            CompoundTag saved = new CompoundTag();
            wheel.saveData(saved, game.level.registryAccess());
            assertEquals(List.of(1, 12f, 12f), List.of(wheel.model(), wheel.shiftY(), saved.getFloat("mount_y")));
            // The placed wheel takes model 1 and a shift and mount of 12, and the remaining
            // stack's mount goes back to 0.
            assertEquals(0f, PlacementRotation.mount(stack)[1], "placing resets the item's mount");

            click(wheel);
            mouseMove(280, 0);
            attack(1);
            // Turning right with the button held gives right 8, left 0 and both button and horn
            // 15.
            assertEquals(List.of(0, 8, 15, 15), List.of(out(wheel, "left"), out(wheel, "right"), out(wheel, "button"), out(wheel, "horn")));
            button(GLFW.GLFW_RELEASE);
            game.tick(5);
            // Five ticks after release the wheel has sprung back to a turn of 0.4, and the horn is
            // off.
            assertEquals(0.4f, wheel.turn(), 1e-5, "the released wheel springs back");
            assertEquals(0, out(wheel, "horn"));

            CompoundTag settings = WheelSettings.snapshot(wheel);
            // The snapshot is merged first, so only speed and model change.
            send("wheel_save", tag -> { tag.merge(settings); tag.putString("op", "wheel_save"); tag.putFloat("speed", 2); tag.putInt("model", 0); });
            assertEquals(List.of(2f, 0), List.of(wheel.speed(), wheel.model()));

            drive(bind(wheel, "negative", GLFW.GLFW_KEY_A));
            keys(GLFW.GLFW_KEY_A);
            // Holding the negative key brings the turn to 0.32.
            assertEquals(0.32f, wheel.turn(), 1e-6);

            assertEquals(false, lua(wheel, "setTurn", 1.5));
            // setTurn refuses 1.5; -0.4 with the second argument true gives left 6 with the horn
            // on, and release turns the horn off but keeps the turn.
            assertEquals(true, lua(wheel, "setTurn", -0.4, true));
            assertEquals(List.of(6, 15), List.of(out(wheel, "left"), out(wheel, "horn")));
            lua(wheel, "release");
            assertEquals(List.of(0, -0.4f), List.of(out(wheel, "horn"), lua(wheel, "getTurn")));
        }
    }

    /** Job 19: the yoke hold moves the axes, rolls while attack is held and presses buttons 1-4; keys step the axes; Lua reads them. */
    @Test
    void flightYoke() {
        try (Game game = start()) {
            FlightYokeModule yoke = put(Kind.FLIGHT_YOKE, 0.5, 0.5);
            click(yoke);
            mouseMove(90, -90);
            keyPress(GLFW.GLFW_KEY_3, 0, 0);
            attack(1);
            mouseMove(-45, 0);
            game.tick(1);
            // The result is right and forward at 8, roll_left at 4, and button 3 (picked by the 3
            // key) at 15 while button 1 stays 0.
            assertEquals(List.of(8, 8, 4, 0, 15), List.of(out(yoke, "right"), out(yoke, "forward"), out(yoke, "roll_left"), out(yoke, "button_1"), out(yoke, "button_3")));
            button(GLFW.GLFW_RELEASE);
            assertEquals(0, out(yoke, "button_3"));

            drive(bind(yoke, "left", GLFW.GLFW_KEY_A).andThen(bind(yoke, "button_2", GLFW.GLFW_KEY_B)));
            keys(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_B);
            // The bound keys move X to 0.455 and press button 2, which getButtons reports as 2.
            assertEquals(List.of(0.455f, 2, 15), List.of(lua(yoke, "getX"), lua(yoke, "getButtons"), out(yoke, "button_2")));
        }
    }

    /** Job 20: the aircraft lever rests at 8 with + and - off, and grades them by the distance from 8. */
    @Test
    void aircraftLeverGradesAroundEight() {
        try (Game game = start()) {
            AircraftLeverModule lever = put(Kind.AIRCRAFT_LEVER, 0.5, 0.5);
            // At rest the lever reads 8, with both + and - at 0.
            assertEquals(List.of(8, 0, 0), List.of(lever.getAnalog(), out(lever, "+"), out(lever, "-")));
            click(lever);
            mouseMove(0, -36);
            button(GLFW.GLFW_RELEASE);
            // A 36-pixel rise moves it to 11 and gives + 6; a value of 9 gives + 1, and a value of
            // 0 leaves the analog at 1 with - at 15.
            assertEquals(List.of(11, 6, 0), List.of(lever.getAnalog(), out(lever, "+"), out(lever, "-")));
            lua(lever, "setValue", 9);
            assertEquals(1, out(lever, "+"));
            lua(lever, "setValue", 0);
            assertEquals(List.of(1, 0, 15), List.of(lever.getAnalog(), out(lever, "+"), out(lever, "-")));
        }
    }

    /** Job 21: mirror and lowering set while placing reach the track lever; hold and keys drive + and -; the throttle/brake mode saves and resets it. */
    @Test
    void trackControlLever() {
        try (Game game = start()) {
            var stack = new ItemStack(UltraModules.ITEMS.get(Kind.TRACK_CONTROL_LEVER).get());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            for (String op : new String[]{"track_lever_mirror", "track_lever_lowering"})
                send(op, tag -> { tag.putBoolean("mirrored", true); tag.putInt("depth", 5); });
            TrackControlLeverModule lever = put(stack, 0.5, 0.5);
            // The mirror and a lowering depth of 5 are set on the stack before placing and reach
            // the placed lever.
            assertEquals(List.of(true, 5), List.of(lever.mirrored(), lever.loweringPixels()));

            click(lever);
            mouseMove(0, -20);
            button(GLFW.GLFW_RELEASE);
            // A short upward drag puts + at 15.
            assertEquals(List.of(15, 0), List.of(out(lever, "+"), out(lever, "-")));

            drive(bind(lever, "negative", GLFW.GLFW_KEY_S));
            // Two separate presses and releases of the negative key take the lever from full + to
            // full -.
            for (int i = 0; i < 2; i++) {
                keys(GLFW.GLFW_KEY_S);
                keys();
            }
            assertEquals(List.of(0, 15), List.of(out(lever, "+"), out(lever, "-")));

            // This consumer changes every row, not only the lever's; the marked role change turns
            // on throttle/brake mode and resets the lever to 0.
            drive(row -> { row.putBoolean("track_throttle_brake", true); row.putBoolean("role_dirty", true); });
            assertEquals(List.of(true, 0), List.of(lever.throttleBrake(), lever.getAnalog()));
        }
    }
}
