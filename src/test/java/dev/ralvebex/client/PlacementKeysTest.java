/*
 * Drives keyboard and scroll input through the client's real keyboard and mouse handlers while the
 * server-side player holds each placement item, then reads the placement data back from the stack
 * that player holds. Each hold() swaps the main-hand stack and ticks once so the client sees it.
 * Keys are sent as a press and release pair. Alt-scroll wraps one scroll event between an Alt
 * press and an Alt release, so the handler sees Alt down while the scroll arrives.
 */
package dev.ralvebex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.PlacementRotation;
import dev.ralvebex.panel.TrackLeverPlacement;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PlacementKeysTest {
    /**
     * Returns the stack read back from the player after the tick, so assertions inspect the item
     * that player holds rather than the one constructed here.
     */
    private static ItemStack hold(Game game, UltraModules.Kind kind) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(UltraModules.ITEMS.get(kind).get()));
        game.tick(1);
        return game.player.getMainHandItem();
    }

    /**
     * Sends both edges so a key counts as one tap; mods carries modifier bits such as Shift on
     * both edges.
     */
    private static void press(Minecraft mc, int key, int mods) {
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, GLFW.GLFW_PRESS, mods);
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, GLFW.GLFW_RELEASE, mods);
    }

    /**
     * Alt is pressed before the scroll and released after it, so only this one scroll event is
     * seen with Alt down.
     */
    private static void altScroll(Minecraft mc, double delta) {
        long w = mc.getWindow().getWindow();
        mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onScroll(w, 0, delta);
        mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** Job 34: the placement keys edit the held wheel, track lever, pedal and module turn, and the server applies them. */
    @Test
    void placementKeysReachTheServerItem() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            ItemStack wheel = hold(game, UltraModules.Kind.STEERING);
            press(mc, GLFW.GLFW_KEY_R, 0);
            press(mc, GLFW.GLFW_KEY_T, GLFW.GLFW_MOD_SHIFT);
            // R followed by Shift+T must leave the wheel's mount rotation at -10, 10, 0.
            assertArrayEquals(new float[]{-10, 10, 0}, PlacementRotation.mount(wheel));
            // Pins the static offset axis before scrolling because it is shared state that earlier
            // input could have changed; one scroll step of 1 must then give a shift of 0.5.
            WheelPlacementKeys.axis = 0;
            altScroll(mc, 1);
            assertArrayEquals(new float[]{0, 0.5f, 0}, PlacementRotation.shift(wheel));
            // Alt-scrolling must not move the hotbar selection, so the client and server selected
            // slots stay equal.
            assertEquals(game.player.getInventory().selected, mc.player.getInventory().selected);
            press(mc, GLFW.GLFW_KEY_V, 0);
            // V opens the wheel placement screen, and a click at that screen position must pick
            // model 1.
            assertInstanceOf(WheelPlacementScreen.class, mc.screen).mouseClicked(350, 222, 0);
            assertEquals(1, PlacementRotation.model(wheel));
            // Closes the screen so the following key presses reach the game rather than the GUI.
            mc.setScreen(null);

            ItemStack lever = hold(game, UltraModules.Kind.TRACK_CONTROL_LEVER);
            // Y followed by a downward scroll must set mirroring and a lowering of 1 on the lever
            // stack.
            press(mc, GLFW.GLFW_KEY_Y, 0);
            altScroll(mc, -1);
            assertTrue(TrackLeverPlacement.mirrored(lever));
            assertEquals(1, TrackLeverPlacement.lowering(lever));

            ItemStack pedal = hold(game, UltraModules.Kind.PEDAL);
            press(mc, GLFW.GLFW_KEY_T, GLFW.GLFW_MOD_SHIFT);
            // Shift+T turns the pedal one step; the expected turn of 3 matches the chat text,
            // since 3 quarter turns are 270°.
            assertEquals(3, PlacementRotation.pedalTurn(pedal));
            assertEquals("Pedal turned to 270°", mc.player.messages.getLast().getString());

            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            // Looks from above and south of the new panel down at its top, then ticks so the
            // client's hit result points at it before R is pressed.
            game.look(new Vec3(0.5, 66, 2), new Vec3(0.5, 65, 0.5));
            game.tick(1);
            press(mc, GLFW.GLFW_KEY_R, 0);
            // With a panel targeted, R changes an offset stored on the player rather than the held
            // item's rotation, so the check reads it from the player.
            assertEquals(1, PlacementRotation.offset(game.player));
        }
    }
}
