/*
 * Tests driving sessions: a panel is registered, enabled as a controller, and given bindings
 * through the same snapshot and save path the editor uses. An empty-hand use of the panel then
 * opens DrivingScreen, and key presses or mouse moves on the client become inputs that the server
 * applies to the bound modules. The effects are read from the lever's signal, from ClientControl's
 * mouse gauge and pinned rows, or from an add-on module's saved data. The tests also cover
 * refusing a second driver, ending a session on Escape, logout or input timeout, and driving
 * modules from other mods looked up by registry id.
 */
package dev.ralvebex.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.ralvebex.Game;
import dev.ralvebex.client.ClientControl;
import dev.ralvebex.client.DrivingScreen;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.content.modules.control_lever.ControlLeverModule;
import moth.boxxed.panels.index.PanelBlocks;
import moth.boxxed.panels.index.PanelItems;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DriveTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    /** Enables the panel as a controller and saves the bindings that keys sets on its rows, as the save op does. */
    private static void enable(Game game, AbstractPanelBlockEntity panel, Consumer<CompoundTag> keys) {
        // The panel is registered with RemoteGraph before its id is used to enable it and to take
        // the snapshot.
        RemoteGraph.register(panel);
        RemoteData.get(game.level).setEnabled(RemoteGraph.id(panel), true);
        CompoundTag save = ControlServer.snapshot(panel, "configure");
        save.putString("op", "save");
        // The consumer edits the rows in place; any row it does not change is saved with its
        // snapshot values.
        for (Tag row : save.getList("rows", Tag.TAG_COMPOUND)) keys.accept((CompoundTag) row);
        ControlServer.receive(game.player, save);
    }

    /** A stock panel with one control lever, enabled as a controller, with keys bound by the save op. */
    private static ControlLeverModule lever(Game game, int grabKey, int upKey) {
        // This call is made for its side effect of creating the client before the panel is placed.
        game.client();
        game.place(PanelBlocks.PANEL.get(), POS);
        game.look(new Vec3(0.5, 65.2, -0.8), new Vec3(0.5, 64.125, 0.5));
        game.tick(2);
        // The lever is placed at the centre of the stock panel's surface, the same point later
        // used to start a session.
        game.use(new ItemStack(PanelItems.CONTROL_LEVER.get()), POS, Direction.UP, new Vec3(0.5, 64.125, 0.5));
        var panel = (AbstractPanelBlockEntity) game.level.getBlockEntity(POS);
        enable(game, panel, r -> {
            // The grab row is pinned, which is what ClientControl.pinnedRows reports in the mouse
            // test.
            if (r.getString("action").equals("grab")) { r.putInt("key", grabKey); r.putBoolean("pinned", true); }
            if (r.getString("action").equals("positive")) r.putInt("key", upKey);
        });
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(1);
        // The panel holds only this lever, so the first module is the lever.
        return (ControlLeverModule) panel.getModules().values().iterator().next();
    }

    /** Job 12: an empty-hand click starts a session; a held key drives the lever; Escape stops it. */
    @Test
    void heldKeyDrivesModule() {
        try (Game game = new Game()) {
            ControlLeverModule lever = lever(game, 0, GLFW.GLFW_KEY_W);
            Minecraft mc = game.client();
            // An empty-hand use of the panel starts the session; the DrivingScreen appears on the
            // next client tick.
            game.use(ItemStack.EMPTY, POS, Direction.UP, new Vec3(0.5, 64.125, 0.5));
            mc.tick();
            assertInstanceOf(DrivingScreen.class, mc.screen);
            long w = mc.getWindow().getWindow();
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_W, 0, GLFW.GLFW_PRESS, 0);
            game.tick(1);
            // W is bound to "positive", so holding it drives the lever to 15 within one tick, and
            // releasing it returns the lever to 0.
            assertEquals(15, lever.getSignal());
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_W, 0, GLFW.GLFW_RELEASE, 0);
            game.tick(1);
            assertEquals(0, lever.getSignal());
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
            // Escape closes the driving screen and ends the session, so the input sent by hand
            // afterwards must leave the lever at 0.
            assertNull(mc.screen);
            CompoundTag input = new CompoundTag();
            input.putString("op", "input");
            input.putIntArray("keys", new int[]{GLFW.GLFW_KEY_W});
            ControlServer.receive(game.player, input);
            assertEquals(0, lever.getSignal());
        }
    }

    /** Job 12 (client): the mouse hook feeds ClientControl.mouse while grab is held; the lever moves, mouse_state and pin_status come back. */
    @Test
    void grabbedMouseMovesModule() {
        try (Game game = new Game()) {
            ControlLeverModule lever = lever(game, GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_W);
            Minecraft mc = game.client();
            game.use(ItemStack.EMPTY, POS, Direction.UP, new Vec3(0.5, 64.125, 0.5));
            mc.tick();
            long w = mc.getWindow().getWindow();
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_G, 0, GLFW.GLFW_PRESS, 0);
            // With G held, the mouse moves 100 pixels upward, which after six ticks leaves the
            // lever at signal 8.
            mc.mouseHandler.onMove(w, 427, 240);
            mc.mouseHandler.onMove(w, 427, 140);
            game.tick(6);
            assertEquals(8, lever.getSignal());
            CompoundTag gauge = ClientControl.mouseState();
            assertNotNull(gauge);
            assertEquals("vertical", gauge.getString("kind"));
            // The gauge's x and the pinned row's value both report 8, the same as the lever's
            // signal.
            assertEquals(8.0, gauge.getDouble("x"));
            assertEquals(8, ClientControl.pinnedRows().getFirst().getInt("value"));
        }
    }

    /** Rules (job 12): a second player is refused while the network is driven; logout and a 20-tick input timeout end sessions and release the lever. */
    @Test
    void sessionBlocksOthersUntilLogoutOrTimeout() {
        try (Game game = new Game()) {
            ControlLeverModule lever = lever(game, 0, GLFW.GLFW_KEY_W);
            Minecraft mc = game.client();
            BlockHitResult hit = new BlockHitResult(new Vec3(0.5, 64.125, 0.5), Direction.UP, POS, false);
            game.use(ItemStack.EMPTY, POS, Direction.UP, hit.getLocation());
            mc.tick();
            mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), GLFW.GLFW_KEY_W, 0, GLFW.GLFW_PRESS, 0);
            // No tick is run here, so the lever already reads 15 right after the key press.
            assertEquals(15, lever.getSignal());

            ServerPlayer other = new ServerPlayer(game.server, game.level, UUID.randomUUID(), "Other");
            game.server.getPlayerList().placeNewPlayer(other);
            other.setPos(game.player.position().x, game.player.position().y, game.player.position().z);
            // The second player stands where the first stands and uses the panel while it is being
            // driven, so it is refused with a message.
            other.gameMode.useItemOn(other, game.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            assertEquals("Another player controls this network", other.messages.getLast().getString());
            CompoundTag input = new CompoundTag();
            input.putString("op", "input");
            input.putIntArray("keys", new int[]{GLFW.GLFW_KEY_W});

            // Removing the first player from the player list acts as a logout, which ends the
            // session and releases the lever to 0.
            game.server.getPlayerList().remove(game.player);
            assertEquals(0, lever.getSignal());
            other.gameMode.useItemOn(other, game.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            // The message count is still 1, so the second use raised no refusal and started the
            // other player's session.
            assertEquals(1, other.messages.size());
            ControlServer.receive(other, input);
            assertEquals(15, lever.getSignal());
            // Twenty-two ticks pass with no input, beyond the 20-tick timeout, so the session ends
            // and the lever drops to 0.
            game.tick(22);
            assertEquals(0, lever.getSignal());
            // Once the session has timed out, further input is ignored until a new session starts.
            ControlServer.receive(other, input);
            assertEquals(0, lever.getSignal());
        }
    }

    /** Job 12, add-ons: held keys step a Dash Panels Expanded lever up 0.25 a call, move its gearshift out of the centre in small steps, and turn a Dash Panels Extra wheel that springs back on release. */
    @Test
    void heldKeysDriveAddonModules() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            game.place(PanelBlocks.PANEL.get(), POS);
            game.tick(2);
            // The add-on modules are looked up by registry id, so these tests need those mods to
            // be present.
            String lever = "dashpanels_expanded:single_lever", wheel = "dashpanelsextra:steering_wheel", gearshift = "dashpanels_expanded:gearshift_lever";
            game.useLooking(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(lever))), POS, Direction.UP, new Vec3(0.3, 64.125, 0.5));
            game.useLooking(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(wheel))), POS, Direction.UP, new Vec3(0.7, 64.125, 0.5));
            game.useLooking(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(gearshift))), POS, Direction.UP, new Vec3(0.3, 64.125, 0.8));
            var panel = (AbstractPanelBlockEntity) game.level.getBlockEntity(POS);
            enable(game, panel, r -> {
                String type = r.getString("type");
                // The gearshift is bound on "negative" and the other two on "positive"; the keys
                // are B for the lever, N for the wheel and M for the gearshift.
                if (r.getString("action").equals(type.equals(gearshift) ? "negative" : "positive"))
                    r.putInt("key", type.equals(lever) ? GLFW.GLFW_KEY_B : type.equals(wheel) ? GLFW.GLFW_KEY_N : GLFW.GLFW_KEY_M);
            });
            game.use(ItemStack.EMPTY, POS, Direction.UP, new Vec3(0.5, 64.125, 0.5));
            mc.tick();
            long w = mc.getWindow().getWindow();
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_B, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_N, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_M, 0, GLFW.GLFW_PRESS, 0);
            game.tick(9);
            // Ten calls each: the lever is at 2.5, sent as 3; the wheel at 10 × 0.065; the
            // gearshift, 3/180 a call, has passed its 0.1 snap to -1/6.
            assertEquals(3, saved(panel, lever).getInt("signal"));
            assertEquals(-1 / 6d, saved(panel, gearshift).getFloat("handleX"), 1e-6);
            assertEquals(0.65, saved(panel, wheel).getDouble("wheel_x"), 1e-9);
            // Only N is released; the wheel springs back by 0.25 over the next 100 ticks, and the
            // exact 0.0 after 160 more shows that it stops at the centre.
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_N, 0, GLFW.GLFW_RELEASE, 0);
            game.tick(100);
            assertEquals(0.4, saved(panel, wheel).getDouble("wheel_x"), 1e-9);
            game.tick(160);
            assertEquals(0.0, saved(panel, wheel).getDouble("wheel_x"));
        }
    }

    /** The saved fields of the panel's module of the given type, as the adapters read them. */
    private static CompoundTag saved(AbstractPanelBlockEntity panel, String type) {
        // The module is chosen by its registry type key; orElseThrow fails the test if none
        // matches.
        Module module = panel.getModules().values().stream().filter(m -> ModuleType.getKey(m.type).toString().equals(type)).findFirst().orElseThrow();
        CompoundTag tag = new CompoundTag();
        // The fields are written into a new tag, so each call returns the module's current state.
        module.saveData(tag, panel.getLevel().registryAccess());
        return tag;
    }
}
