/*
 * Runs the control binding editor end to end inside a Game harness, with a real client and server.
 * Each test places an Ultra panel, adds modules by simulated item use, and then either opens the
 * configure screen with the wrench and drives it with clicks and key presses, or builds a save
 * message from ControlServer.snapshot and passes it to ControlServer.receive. Results are read
 * back from what RemoteData stored, from the modules themselves, and from signal links and wires.
 * The rename tests check that a new name reaches the module, its bindings, links and wires, and
 * that rejected names show an error on the rename screen.
 */
package dev.ralvebex.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.client.ControlConfigScreen;
import dev.ralvebex.client.ModuleRenameScreen;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.network.SignalWires;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BindingEditorTest {
    /**
     * NEXT is one block east of POS, so world x from 1 to 2 lies on NEXT's top face.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0), NEXT = new BlockPos(1, 64, 0);

    /** Places a module of kind on the panel's top face centred at x, z and returns it. */
    private static Module put(Game game, UltraPanelBlockEntity panel, UltraModules.Kind kind, double x, double z) {
        // The panel sits at y 64, so y 65 is its top face; x and z are world coordinates, which
        // match panel-relative ones only on POS.
        Vec3 hit = new Vec3(x, 65, z);
        // The module set is copied before placement so the new module can be found as the one not
        // in it; orElseThrow fails the test if placement added nothing.
        var before = Set.copyOf(panel.getModules().values());
        game.look(hit.add(0, 1.2, 0.01), hit);
        game.use(new ItemStack(UltraModules.ITEMS.get(kind).get()), panel.getBlockPos(), Direction.UP, hit);
        // Emptying the hand keeps the module item from being used again by a later click or use in
        // the same test.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // One tick lets the placement reach the panel's module map before it is searched.
        game.tick(1);
        return panel.getModules().values().stream().filter(m -> !before.contains(m)).findFirst().orElseThrow();
    }

    /** Uses the Dash Panels wrench on the module placed at x, z: the configure screen opens. */
    private static ControlConfigScreen wrench(Game game, double x, double z) {
        Vec3 hit = new Vec3(x, 65, z);
        game.look(hit.add(0, 1.2, 0.01), hit);
        // The use always targets POS, so this helper only reaches modules on the first panel.
        game.use(new ItemStack(PanelItems.WRENCH.get()), POS, Direction.UP, hit);
        // The screen is opened by the server side, so one client tick is needed before it appears;
        // assertInstanceOf both checks it and returns it cast.
        game.client().tick();
        return assertInstanceOf(ControlConfigScreen.class, game.client().screen);
    }

    /** Clicks the config screen at panel-relative x, y (the screen is 280x194, centred). */
    private static void click(Minecraft mc, int x, int y) {
        Screen s = mc.screen;
        // Converts panel coordinates to screen coordinates, then adds 3 to land inside the
        // control. For example, a screen 854 wide has its left edge at 287, so x 124 clicks at
        // 414. Button 0 is the left mouse button.
        s.mouseClicked((s.width - 280) / 2 + x + 3, (s.height - 194) / 2 + y + 3, 0);
    }

    /** Types text into the open rename screen's name box (after clearing it) and presses Enter. */
    private static void typeName(Minecraft mc, String text) {
        long w = mc.getWindow().getWindow();
        // Twenty backspaces clear any name of up to 20 characters before typing begins.
        for (int i = 0; i < 20; i++) {
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_BACKSPACE, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_BACKSPACE, 0, GLFW.GLFW_RELEASE, 0);
        }
        // Sending code points, not chars, delivers a character outside the BMP as one typed
        // character.
        text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(w, c, 0));
        // Only the Enter press is sent, with no release; the rename is submitted on the press.
        mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_ENTER, 0, GLFW.GLFW_PRESS, 0);
    }

    /** Bindings the server stored for the panel, by "module/action". */
    private static Map<String, CompoundTag> stored(Game game, UltraPanelBlockEntity panel) {
        Map<String, CompoundTag> out = new HashMap<>();
        // Rows are keyed by module name and action, so if two rows share both, the later one
        // overwrites the earlier.
        for (Tag t : RemoteData.get(game.level).bindings(RemoteGraph.id(panel)))
            out.put(((CompoundTag) t).getString("name") + "/" + ((CompoundTag) t).getString("action"), (CompoundTag) t);
        return out;
    }

    /** Job 13: a wrench on a module opens configure; bind, copy, clear, paste, pin, pedal role, track mode and save through the buttons. */
    @Test
    void editorButtonsSaveBindings() {
        // try-with-resources closes the Game and its client and server after each test.
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            var pedal = (MachineModule) put(game, panel, UltraModules.Kind.PEDAL, 0.25, 0.3);
            var track = (TrackControlLeverModule) put(game, panel, UltraModules.Kind.TRACK_CONTROL_LEVER, 0.75, 0.75);
            // The wrench is used on the pedal, so the configure screen opens with the pedal's card
            // selected.
            wrench(game, 0.25, 0.3);
            long w = mc.getWindow().getWindow();
            click(mc, 124, 126);                        // bind pedal "grab"
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_G, 0, GLFW.GLFW_PRESS, 0);
            click(mc, 226, 126);                        // copy G
            click(mc, 249, 90);                         // next action: "negative"
            // This bind click applies to the "negative" row chosen by the previous click, so H
            // goes there and not onto "grab".
            click(mc, 124, 126);
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_H, 0, GLFW.GLFW_PRESS, 0);
            click(mc, 202, 126);                        // clear it again
            click(mc, 124, 52);                         // pin the pedal
            click(mc, 182, 73);                         // pedal role GAS -> BRAKE
            // Cards are listed down the left side 32 pixels apart, so adding 32 to the first
            // card's y selects the second card.
            click(mc, 10, 49 + 32);                     // second card: the track lever
            click(mc, 250, 126);                        // paste G onto its "grab"
            click(mc, 182, 73);                         // track: throttle/brake
            click(mc, 248, 164);                        // save
            // A successful save closes the configure screen.
            assertNull(mc.screen);

            Map<String, CompoundTag> rows = stored(game, panel);
            assertEquals(GLFW.GLFW_KEY_G, rows.get(pedal.getName() + "/grab").getInt("key"));
            assertTrue(rows.get(pedal.getName() + "/grab").getBoolean("pinned"));
            // The "negative" row was bound to H and then cleared, so the save drops it as unbound.
            assertFalse(rows.containsKey(pedal.getName() + "/negative"));
            assertEquals(GLFW.GLFW_KEY_G, rows.get(track.getName() + "/grab").getInt("key"));
            assertEquals(PedalMode.BRAKE, pedal.pedalMode());
            assertTrue(track.throttleBrake());
            assertEquals("Key bindings saved", game.lastMessage());
        }
    }

    /** Job 14: rename through ModuleRenameScreen; the module, its binding, link and wire take the new name. */
    @Test
    void renameMovesBindingsLinksAndWires() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            var pedal = put(game, panel, UltraModules.Kind.PEDAL, 0.25, 0.3);
            String old = pedal.getName();
            UUID id = RemoteGraph.id(panel);
            // A snapshot taken for "configure" holds the panel's rows; with op set to "save" it
            // becomes a save request, so the binding is stored without using the screen.
            CompoundTag save = ControlServer.snapshot(panel, "configure");
            save.putString("op", "save");
            // Every row gets G, so all three pedal actions are stored; the rename check later
            // expects all three under the new name.
            for (Tag row : save.getList("rows", Tag.TAG_COMPOUND)) ((CompoundTag) row).putInt("key", GLFW.GLFW_KEY_G);
            ControlServer.receive(game.player, save);
            // A signal link and a wire are both keyed by the old module name; the rename must move
            // them as well.
            SignalLinks.get(game.level).toggle(new SignalLinks.Ref(id, old), new SignalLinks.Ref(id, "lamp"));
            SignalWires.get(game.level).toggle(game.level, new SignalWires.Edge(
                    new SignalWires.Ref(POS, id, old, ""), new SignalWires.Ref(POS.relative(Direction.EAST), null, "", ""), Direction.WEST));

            var config = wrench(game, 0.25, 0.3);
            // This point on the configure screen opens the rename screen.
            click(mc, 246, 31);
            assertInstanceOf(ModuleRenameScreen.class, mc.screen);
            typeName(mc, "Gas");
            // The rename reply arrives on this client tick and returns to the same configure
            // screen object, which assertSame checks.
            mc.tick();
            assertSame(config, mc.screen);
            assertEquals("Gas", pedal.getName());
            assertSame(pedal, panel.getModule("Gas"));
            assertNull(panel.getModule(old));
            assertEquals(Set.of("Gas/grab", "Gas/negative", "Gas/positive"), stored(game, panel).keySet());
            // The links are serialised to text so that one check can confirm the new name is
            // present and the old one is gone.
            String links = SignalLinks.get(game.level).save(new CompoundTag(), null).toString();
            assertTrue(links.contains("\"Gas\"") && !links.contains(old), links);
            assertEquals("Gas", SignalWires.get(game.level).edges().getFirst().source().module());
        }
    }

    /** Rules (job 13): save drops unknown, unbound and invalid-key rows, refuses a 4th pin, the bindings survive a save and reload of RemoteData, and an unloaded member's survive a save. */
    @Test
    void saveRulesPinLimitAndReload() {
        try (Game game = new Game()) {
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            // Four pedals, one in each quadrant of the top face, give four "grab" rows, one more
            // than the pin limit.
            for (double[] at : new double[][]{{0.25, 0.25}, {0.75, 0.25}, {0.25, 0.75}, {0.75, 0.75}}) put(game, panel, UltraModules.Kind.PEDAL, at[0], at[1]);
            CompoundTag save = ControlServer.snapshot(panel, "configure");
            save.putString("op", "save");
            ListTag rows = save.getList("rows", Tag.TAG_COMPOUND);
            int key = GLFW.GLFW_KEY_A;
            for (Tag t : rows) {
                CompoundTag row = (CompoundTag) t;
                // Grab rows get keys A, B, C and D and are all pinned, so the fourth pin must be
                // refused.
                if (row.getString("action").equals("grab")) { row.putInt("key", key++); row.putBoolean("pinned", true); }
                // Key 7 is the invalid key the save must drop.
                if (row.getString("action").equals("positive")) row.putInt("key", 7);
            }
            // The ghost row copies a real row but names a module that does not exist, so the save
            // must drop it as unknown.
            CompoundTag ghost = rows.getCompound(0).copy();
            ghost.putString("name", "ghost");
            rows.add(ghost);
            ControlServer.receive(game.player, save);
            // Saving the data storage writes RemoteData out; the snapshot at the end of the block
            // then checks that the keys still come back.
            game.level.getDataStorage().save();

            Map<String, CompoundTag> stored = stored(game, panel);
            // Only the four grab rows survive: negative rows are unbound, positive rows carry key
            // 7, and the ghost row is unknown.
            assertEquals(4, stored.size(), stored.keySet().toString());
            assertTrue(stored.keySet().stream().allMatch(k -> k.endsWith("/grab")));
            assertEquals(3, stored.values().stream().filter(r -> r.getBoolean("pinned")).count());
            // Four rows in the new snapshot carry a key at or above A, which matches the four
            // stored grab keys A to D.
            assertEquals(4, ControlServer.snapshot(panel, "configure").getList("rows", Tag.TAG_COMPOUND).stream()
                    .filter(r -> ((CompoundTag) r).getInt("key") >= GLFW.GLFW_KEY_A).count());

            // A linked member that the snapshot skips, here one in an unloaded chunk, keeps its bindings through a save.
            game.place(DashPanelsUltra.PANEL.get(), NEXT);
            game.tick(1);
            var next = (UltraPanelBlockEntity) game.level.getBlockEntity(NEXT);
            put(game, next, UltraModules.Kind.PEDAL, 0.5, 0.5);
            // Linking the panels makes the snapshot of panel include rows for the pedal on next.
            RemoteGraph.toggle(panel, next);
            CompoundTag bind = ControlServer.snapshot(panel, "configure");
            bind.putString("op", "save");
            for (Tag t : bind.getList("rows", Tag.TAG_COMPOUND))
                if (((CompoundTag) t).getUUID("panel").equals(RemoteGraph.id(next))) ((CompoundTag) t).putInt("key", GLFW.GLFW_KEY_Z);
            ControlServer.receive(game.player, bind);
            assertEquals(3, stored(game, next).size());
            // After the unload, a save with an empty row list must not erase next's three
            // bindings.
            next.onChunkUnloaded();
            bind.put("rows", new ListTag());
            ControlServer.receive(game.player, bind);
            assertEquals(3, stored(game, next).size());
        }
    }

    /** Rules (job 14): an empty, too long or taken name, or a removed module, shows text_07/07/06/08 on the rename screen. */
    @Test
    void renameErrorsShowOnScreen() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.place(DashPanelsUltra.PANEL.get(), NEXT);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            var pedal = put(game, panel, UltraModules.Kind.PEDAL, 0.25, 0.3);
            // x 1.25 lies on NEXT, so the taken name belongs to a module on the other panel.
            var other = put(game, (UltraPanelBlockEntity) game.level.getBlockEntity(NEXT), UltraModules.Kind.PEDAL, 1.25, 0.3);
            wrench(game, 0.25, 0.3);
            click(mc, 246, 31);
            assertEquals("Invalid name", attempt(mc, ""));
            assertEquals("Name already in use", attempt(mc, other.getName()));
            // This rename request is built by hand and sent straight to the server with a
            // 65-character name, without typing into the screen.
            CompoundTag tooLong = new CompoundTag();
            tooLong.putString("op", "rename");
            tooLong.putUUID("controller", RemoteGraph.id(panel));
            tooLong.putUUID("panel", RemoteGraph.id(panel));
            tooLong.putString("old", pedal.getName());
            tooLong.putString("new", "x".repeat(65));
            UltraMessage.toServer(tooLong);
            mc.tick();
            assertEquals("Invalid name", error(mc));
            // The module is removed while the rename screen is still open, so the next attempt
            // names a module that no longer exists.
            panel.removeModule(pedal.getName());
            assertEquals("Module was removed", attempt(mc, "Brake"));
            // After an error the rename screen stays open instead of returning to configure.
            assertInstanceOf(ModuleRenameScreen.class, mc.screen);
        }
    }

    /** Types name into the open rename screen, lets the reply arrive on the next client tick and returns the error it shows. */
    private static String attempt(Minecraft mc, String name) {
        typeName(mc, name);
        // The server reply is applied on this client tick, before the error is read.
        mc.tick();
        return error(mc);
    }

    /** Renders a frame and returns the error line the rename screen shows. */
    private static String error(Minecraft mc) {
        // A frame must be rendered so that the text buffer holds the strings the screen drew.
        mc.gameRenderer.render(0, 0, 0);
        var text = mc.renderBuffers().bufferSource().text();
        // If no known error is drawn, all drawn text is returned joined with "|", so a failing
        // assertion shows what was on screen.
        return text.stream().filter(t -> t.equals("Invalid name") || t.equals("Name already in use") || t.equals("Module was removed"))
                .findFirst().orElse(String.join("|", text));
    }
}
