/*
 * Runs the stock Dash Panels panel through the real client input path. An R key press turns the
 * placement a quarter before a switch goes on the top face. The test then checks the turned
 * outline box, toggles the switch by hand, saves and reloads its turn, and checks that a lit bulb
 * output lights the panel block. The steps depend on their order: the key must be handled before
 * the use, and outputs must be set before the tick that updates LIT.
 */
package dev.ralvebex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.Game;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.content.panel.normal.PanelBlockEntity;
import moth.boxxed.panels.index.PanelBlocks;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StockPanelTest {
    /** Job 6: R turns the placement a quarter, the turned module is outlined, selected and used, its turn saved in ultra_turns; a lit bulb lights the panel. */
    @Test
    void stockPanelTakesQuarterTurnedModules() {
        try (Game game = new Game()) {
            var mc = game.client();
            BlockPos pos = game.place(PanelBlocks.PANEL.get(), new BlockPos(0, 64, 0));
            // 2/16 is the height of the panel's top surface, so the hit point lies on it.
            Vec3 top = new Vec3(0.5, 64 + 2 / 16.0, 0.5);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PanelItems.SWITCH.get()));
            game.look(new Vec3(0.5, 65.5, 0.51), top);
            game.tick(2);
            long window = mc.getWindow().getWindow();
            // Press and release go through the keyboard handler like a real key event, and the
            // tick after it lets the key mapping be read.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_R, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_R, 0, GLFW.GLFW_RELEASE, 0);
            game.tick(1);
            game.use(game.player.getMainHandItem(), pos, Direction.UP, top);
            var panel = (PanelBlockEntity) game.level.getBlockEntity(pos);
            Module lever = panel.getModules().values().iterator().next();

            AABB box = game.level.getBlockState(pos).getShape(game.level, pos).toAabbs().stream()
                    .filter(b -> b.maxY > 2 / 16.0 + 1e-3).findFirst().orElseThrow();
            assertEquals(3 / 16.0, box.maxX - box.minX, 1e-4);
            // The module's box is 3 pixels along X and 2 along Z, the quarter-turned footprint the
            // test expects.
            assertEquals(2 / 16.0, box.maxZ - box.minZ, 1e-4);

            // An empty-hand use toggles the switch, which then reports the full analog 15.
            game.use(ItemStack.EMPTY, pos, Direction.UP, top);
            assertEquals(15, ((IInput) lever).getAnalog());

            var provider = game.level.registryAccess();
            CompoundTag tag = panel.saveWithoutMetadata(provider);
            assertEquals(1, tag.getCompound("ultra_turns").getInt(lever.getName()));
            var copy = new PanelBlockEntity(pos, game.level.getBlockState(pos));
            copy.loadWithComponents(tag, provider);
            // A fresh block entity loaded from the tag still reports a quarter turn, so the turn
            // survives a save and reload.
            assertEquals(1, StockPanelSupport.turn(copy, copy.getModule(lever.getName())));

            assertFalse(game.level.getBlockState(pos).getValue(LampLight.LIT), "the switch is no light");
            // The bulb goes at 0.15, near the corner, to stay clear of the switch at the centre.
            Vec3 corner = new Vec3(0.15, top.y, 0.15);
            game.look(new Vec3(0.15, 65.5, 0.16), corner);
            game.use(new ItemStack(PanelItems.INDICATOR_BULB.get()), pos, Direction.UP, corner);
            // Every output module, which includes the new bulb, is driven to 9.
            panel.getModules().values().stream().filter(IOutput.class::isInstance).forEach(m -> ((IOutput) m).setAnalog(9));
            game.tick(1);
            assertTrue(game.level.getBlockState(pos).getValue(LampLight.LIT));
            // With outputs at 9, the test expects a light level of 5.
            assertEquals(5, game.level.getBlockState(pos).getLightEmission(game.level, pos));
        }
    }
}
