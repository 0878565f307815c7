/*
 * Boots a Game with a joined client and checks the client-side registrations: the wheel key
 * mappings, block entity renderers for the panel and gearbox, which creative tab sections hold
 * which items, the Ultra panel Ponder scene and the tutorial book tooltip. It then drives real key
 * and scroll events through the client's handlers and ticks the client, proving the input listener
 * shifts wheel placement and the tick listener cycles the shift axis. The static axis is put back
 * at the end because it is shared by every test in the JVM.
 */
package dev.ralvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.client.UltraPanelRenderer;
import dev.ralvebex.client.WheelPlacementKeys;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxRenderer;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.PlacementRotation;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.index.PanelCreativeTabs;

import net.createmod.ponder.foundation.PonderIndex;
import net.mcexpanded.fancytabsections.FancyTabSections;
import net.mcexpanded.fancytabsections.creativetab.TabSection;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ClientStartTest {
    /**
     * Builds the section's item list against the level's registry access and reports whether any
     * stack is the given item.
     */
    private static boolean holds(TabSection section, Game game, ItemLike item) {
        return section.items().build(game.level.registryAccess()).stream().anyMatch(s -> s.is(item.asItem()));
    }

    /** Job 2: the client start adds key mappings, renderers, tab sections, Ponder scenes, tooltips and input/tick listeners. */
    @Test
    void clientStartRegistersClientParts() {
        try (Game game = new Game()) {
            var mc = game.client();
            assertTrue(List.of(mc.options.keyMappings).containsAll(List.of(WheelPlacementKeys.ENABLE, WheelPlacementKeys.MODE)));

            // setBlock creates each block's entity straight away, so the dispatcher can be asked
            // for its renderer without a tick.
            BlockPos panel = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            BlockPos gearbox = game.place(CreateGearbox.BLOCK.get(), new BlockPos(3, 64, 0));
            var renderers = mc.getBlockEntityRenderDispatcher();
            assertInstanceOf(UltraPanelRenderer.class, renderers.getRenderer(game.level.getBlockEntity(panel)));
            assertInstanceOf(GearboxRenderer.class, renderers.getRenderer(game.level.getBlockEntity(gearbox)));

            Item duck = UltraModules.ITEMS.get(UltraModules.Kind.DUCK).get();
            // Finds the Ultra decorations section among those registered under the Dash Panels
            // tab; orElseThrow fails the test if it is absent.
            TabSection decor = FancyTabSections.SECTIONS.get(Dashpanels.path("dashpanels")).stream()
                    .filter(s -> s.id.equals(ResourceLocation.fromNamespaceAndPath(DashPanelsUltra.MOD_ID, "decorations"))).findFirst().orElseThrow();
            assertTrue(holds(decor, game, duck));
            // The duck lives only in decorations, while the pedal must still appear in the modules
            // section.
            assertFalse(holds(PanelCreativeTabs.MODULES_SECTION, game, duck));
            assertTrue(holds(PanelCreativeTabs.MODULES_SECTION, game, UltraModules.ITEMS.get(UltraModules.Kind.PEDAL).get()));
            for (ItemLike tool : List.of(DashPanelsUltra.SPEAKER.get(), DashPanelsUltra.SIGNAL_WIRE.get(), DisketteItems.MAZE.get(),
                    DashPanelsUltra.REMOTE_WIRE.get(), DashPanelsUltra.MODULE_LINKER.get(), DashPanelsUltra.TUTORIAL_BOOK.get()))
                assertTrue(holds(PanelCreativeTabs.TOOLS_SECTION, game, tool), tool.toString());
            assertTrue(holds(PanelCreativeTabs.MAIN_SECTION, game, CreateGearbox.BLOCK.get()));

            // Scenes are registered only when registerAll runs, so it is called before searching
            // for the scene.
            PonderIndex.registerAll();
            assertTrue(PonderIndex.SCENES.entries.stream().anyMatch(e -> e.component().equals(ResourceLocation.fromNamespaceAndPath(DashPanelsUltra.MOD_ID, "ultra_panel"))));

            List<Component> lines = new ArrayList<>();
            NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(DashPanelsUltra.TUTORIAL_BOOK.get()), null, lines, TooltipFlag.NORMAL));
            // Only the last line is compared, so lines added earlier by other listeners do not
            // affect the check; the player is passed as null.
            assertEquals("Hold it in your left hand and look at a panel or module to learn about it.", lines.getLast().getString());

            // Holding Alt with the wheel item, a scroll shifts the placement (input listener, sent to the server).
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get()));
            // One tick runs before the key events so the listeners see the wheel item in hand.
            game.tick(1);
            long window = mc.getWindow().getWindow();
            // The axis is saved because WheelPlacementKeys.axis is static and survives between
            // tests.
            int axis = WheelPlacementKeys.axis;
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_PRESS, 0);
            // One upward scroll step with Alt held must shift the placement by 0.5 on the current
            // axis and leave the hotbar slot at 0, so the scroll never reached vanilla slot
            // switching.
            mc.mouseHandler.onScroll(window, 0, 1);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_RELEASE, 0);
            // AXES maps the cycling index to the component of the shift array it moves.
            assertEquals(0.5f, PlacementRotation.shift(game.player.getMainHandItem())[WheelPlacementKeys.AXES[axis]]);
            assertEquals(0, game.player.getInventory().selected);
            // G cycles the shift axis on the next client tick (tick listener).
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_G, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_G, 0, GLFW.GLFW_RELEASE, 0);
            game.tick(1);
            assertNotEquals(axis, WheelPlacementKeys.axis);
            while (WheelPlacementKeys.axis != axis) WheelPlacementKeys.cycleAxis(); // leave the static axis as found
        }
    }
}
