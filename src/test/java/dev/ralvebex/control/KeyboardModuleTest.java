/*
 * Checks that a keyboard module on an Ultra panel captures a player's typed keys and forwards them
 * to a linked computer. The put helper places a panel, installs one module on its top face and
 * returns it. The test then links the keyboard to a disk-computer module on the neighbouring panel
 * by an NBT tag, takes the keyboard with an empty hand and presses keys through the client's
 * keyboard handler. It then retargets the keyboard to a placed ComputerCraft computer and reads
 * that computer's event queue. Last, a second server player tries to take the keyboard and is
 * refused.
 */
package dev.ralvebex.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.client.KeyboardCapture;
import dev.ralvebex.compat.cc.KeyboardComputerInput;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.RemoteGraph;

import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyboardModuleTest {
    /**
     * The keyboard goes on POS; the computer module goes on NEXT, one block east, so its top-face
     * centre is at x 1.5.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0), NEXT = new BlockPos(1, 64, 0);

    /** Places an Ultra panel at pos with one module of kind centred on the top face at x, z. */
    private static Module put(Game game, BlockPos pos, UltraModules.Kind kind, double x, double z) {
        game.place(DashPanelsUltra.PANEL.get(), pos);
        // A tick after placing and another after using let the world process each step before the
        // next one reads the panel.
        game.tick(1);
        Vec3 hit = new Vec3(x, 65, z);
        // The eye is 1.2 above the hit point and nudged 0.01 along z, so the look ray comes almost
        // straight down onto it.
        game.look(hit.add(0, 1.2, 0.01), hit);
        game.use(new ItemStack(UltraModules.ITEMS.get(kind).get()), pos, Direction.UP, hit);
        // The hand is cleared so that later empty-hand uses do not carry a leftover module stack.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(1);
        // This takes the first module in the panel's map, which is only correct because each panel
        // here holds exactly one module.
        return ((AbstractPanelBlockEntity) game.level.getBlockEntity(pos)).getModules().values().iterator().next();
    }

    /** Job 15: an empty hand takes the keyboard; a typed key lights key_space and reaches the linked disk computer, then a placed ComputerCraft computer, with Ctrl+V pasting the window's clipboard; a second player is refused. */
    @Test
    void typedKeysReachChannelsAndComputer() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            var computer = (DiskComputerModule) put(game, NEXT, UltraModules.Kind.MONITOR_COMPUTER, 1.5, 0.5);
            game.player.setShiftKeyDown(true);
            computer.onUse(game.level, game.player);
            game.player.setShiftKeyDown(false);
            computer.onItemUse(DisketteItems.stack(DiskComputerModule.Mode.SNAKE), game.level, game.player);
            // The Snake diskette leaves the computer paused; the check after the space key expects
            // it unpaused, which shows that key input reached it.
            assertTrue(computer.paused());
            var keyboard = (KeyboardModule) put(game, POS, UltraModules.Kind.KEYBOARD, 0.5, 0.25);
            CompoundTag link = new CompoundTag();
            // The link names the target panel by its remote-graph id, the monitor by its module id
            // and the level by its dimension key.
            link.putUUID("panel", RemoteGraph.id(game.level.getBlockEntity(NEXT) instanceof AbstractPanelBlockEntity p ? p : null));
            link.putUUID("monitor", computer.id());
            link.putString("dimension", game.level.dimension().location().toString());
            keyboard.computerTarget(link);

            Vec3 hit = new Vec3(0.5, 65, 0.25);
            // An empty-hand use on the keyboard's spot starts key capture; the client tick lets
            // the client apply it before keys are sent.
            game.use(ItemStack.EMPTY, POS, Direction.UP, hit);
            mc.tick();
            assertTrue(KeyboardCapture.active());
            // keyPress needs the GLFW window handle; scancode and modifiers are passed as 0.
            long w = mc.getWindow().getWindow();
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_PRESS, 0);
            game.tick(1);
            // The key_space channel reads 15, the full redstone level, while space is down.
            assertEquals(15, keyboard.signal("key_space"));
            assertFalse(computer.paused());

            BlockPos cc = game.place(ModRegistry.Blocks.COMPUTER_NORMAL.get(), new BlockPos(-1, 64, 0));
            // targetData builds a link for the ComputerCraft block entity and replaces the
            // disk-computer link.
            keyboard.computerTarget(KeyboardComputerInput.targetData(game.level.getBlockEntity(cc)));
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_A, 0, GLFW.GLFW_PRESS, 0);
            game.tick(1);
            var events = ((AbstractComputerBlockEntity) game.level.getBlockEntity(cc)).getServerComputer();
            // ComputerCraft's key event carries the key code and a held flag, which is false for a
            // fresh press.
            assertArrayEquals(new Object[] {"key", GLFW.GLFW_KEY_A, false}, events.pollEvent());
            GLFW.glfwSetClipboardString(w, "print(1)");
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_PRESS, 0);
            game.tick(1);
            Object[] event;
            // The Ctrl and V presses queue key events first, so the loop discards events until the
            // paste event arrives.
            do event = events.pollEvent(); while (!event[0].equals("paste"));
            assertEquals("print(1)", event[1]);

            ServerPlayer other = new ServerPlayer(game.server, game.level, UUID.randomUUID(), "Other");
            game.server.getPlayerList().placeNewPlayer(other);
            // The second player stands at the first player's position and uses the same rotation,
            // so their use hits the same keyboard spot.
            other.setPos(game.player.position().x, game.player.position().y, game.player.position().z);
            other.setYRot(game.player.getYRot());
            other.setXRot(game.player.getXRot());
            other.gameMode.useItemOn(other, game.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(hit, Direction.UP, POS, false));
            assertEquals("Another player is using this keyboard", other.messages.getLast().getString());
            // The refused attempt leaves ownership with the first player.
            assertTrue(keyboard.owns(game.player));
        }
    }
}
