/*
 * Reads the help text the mod adds to item tooltips and to the HUD while the tutorial book is
 * held. tooltip() joins every tooltip line after the first with spaces; hud() renders one frame
 * and joins the captured text draws. Shift is held through the real keyboard handler for the
 * detailed tooltips and always released in a finally block, so later checks see it up.
 */
package dev.ralvebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;


import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TooltipHelpTest {
    private static String tooltip(Item item) {
        // skip(1) drops the item name line so only the added help text is compared.
        return String.join(" ", new ItemStack(item).getTooltipLines(Item.TooltipContext.EMPTY, Minecraft.getInstance().player, TooltipFlag.NORMAL)
                .stream().skip(1).map(Component::getString).toList());
    }

    private static String hud(Minecraft mc) {
        // Each call renders a fresh frame, so the result reflects the current look direction and
        // held items.
        mc.gameRenderer.render(1, 0, 0);
        return String.join(" ", mc.renderBuffers().bufferSource().text());
    }

    /** Job 32: tooltips add the lang file's help (shift hint, full help under Shift, key names), and the tutorial book describes the module looked at. */
    @Test
    void tooltipsAndTutorialBookReadTheHelp() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            long window = mc.getWindow().getWindow();
            Item pedal = UltraModules.ITEMS.get(UltraModules.Kind.PEDAL).get(), wheel = UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get();
            assertEquals("The CoolPanel is the main block. Install modules on its surfaces. Hold Shift for more", tooltip(DashPanelsUltra.PANEL.get().asItem()));
            assertEquals("Hold Shift for more", tooltip(pedal));
            assertEquals("Hold it in your left hand and look at a panel or module to learn about it.", tooltip(DashPanelsUltra.TUTORIAL_BOOK.get()));
            // Holding Shift replaces the hint with the full help, so the hint text must disappear.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
            try {
                assertTrue(tooltip(pedal).contains("It outputs 0 to 15 by how far it is pressed. It springs back"), tooltip(pedal));
                assertFalse(tooltip(pedal).contains("Hold Shift"));
                assertTrue(tooltip(wheel).contains("Hold Left Alt and scroll to offset the wheel. G changes the offset axis."), tooltip(wheel));
            } finally {
                mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
            }

            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            game.look(new Vec3(0.5, 66.5, 0.5), new Vec3(0.5, 65, 0.5));
            game.use(new ItemStack(pedal), pos, Direction.UP, new Vec3(0.5, 65, 0.5));
            // The main hand is emptied after placing the pedal; with no book held, the HUD must
            // show no help mentioning the wrench.
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            game.tick(1);
            game.look(new Vec3(0.5, 66.5, 0.5), new Vec3(0.5, 65, 0.5));
            assertFalse(hud(mc).contains("wrench"));
            // The book goes in the off hand, as its tooltip instructs.
            game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(DashPanelsUltra.TUTORIAL_BOOK.get()));
            game.tick(1);
            assertTrue(hud(mc).contains("A foot pedal: hold right-click and move the mouse to press it. Right-click with a wrench to configure"), hud(mc));
            // Moving the aim to 0.1, 0.1 on the panel top, away from the pedal, must switch the
            // text to the panel's own description.
            game.look(new Vec3(0.1, 66.5, 0.1), new Vec3(0.1, 65, 0.1));
            assertTrue(hud(mc).contains("The CoolPanel is the main block. Install modules on its surfaces. Look at a module to learn about it"), hud(mc));
        }
    }
}
