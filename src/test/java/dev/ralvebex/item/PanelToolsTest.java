/*
 * Tests two panel tools. A speaker item installs on a monitor module and comes off with a sneaking
 * wrench use. A paint brush opens the paint screen, and its result spreads to touching Ultra
 * panels. The use helper always aims from above and slightly north of the hit point on the panel
 * at PANEL. The paint test drives the screen by clicking coordinates measured from the dialog's
 * centred corner.
 */
package dev.ralvebex.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.client.CoolPanelPaintScreen;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.List;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelBlocks;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class PanelToolsTest {
    private static final BlockPos PANEL = new BlockPos(0, 64, 0);
    /**
     * TOP is the centre of the panel's top face.
     */
    private static final Vec3 TOP = new Vec3(0.5, 65, 0.5);

    private static void use(Game game, ItemStack stack, Vec3 hit) {
        // The eye sits 1.2 above the hit and 0.6 toward -z, so the ray comes down at a slant.
        game.look(hit.add(0, 1.2, -0.6), hit);
        game.use(stack, PANEL, Direction.UP, hit);
    }

    /** Job 10: the speaker item installs on a monitor, and a sneaking wrench on the speaker takes it back. */
    @Test
    void speakerInstallsAndComesOff() {
        try (Game game = new Game()) {
            game.place(DashPanelsUltra.PANEL.get(), PANEL);
            use(game, new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.MONITOR).get()), TOP);
            UltraPanelBlockEntity panel = (UltraPanelBlockEntity) game.level.getBlockEntity(PANEL);
            MonitorModule monitor = (MonitorModule) panel.getModules().values().iterator().next();
            ItemStack speaker = new ItemStack(DashPanelsUltra.SPEAKER.get());
            use(game, speaker, TOP);
            assertEquals("Speaker installed", game.lastMessage());
            // Installing uses up the speaker stack; a second speaker on the same monitor is
            // refused with a message.
            assertTrue(monitor.hasSpeaker() && speaker.isEmpty());
            use(game, new ItemStack(DashPanelsUltra.SPEAKER.get()), TOP);
            assertEquals("This screen already has a speaker", game.lastMessage());

            // The point is given in sixteenths of a block in the module's own frame; the module
            // matrix moves it into panel space, and adding the panel's corner gives world
            // coordinates.
            Vector3f centre = panel.moduleMatrix(monitor).transformPosition(new Vector3f(5, 2.9f, 3).div(16)); // inside SpeakerGeometry.FLAT
            game.player.setShiftKeyDown(true);
            use(game, new ItemStack(PanelItems.WRENCH.get()), Vec3.atLowerCornerOf(PANEL).add(new Vec3(centre)));
            assertEquals("Speaker removed", game.lastMessage());
            assertFalse(monitor.hasSpeaker());
            // The removed speaker comes back to the player's inventory.
            assertTrue(game.player.getInventory().items.stream().anyMatch(stack -> stack.is(DashPanelsUltra.SPEAKER.get())));
        }
    }

    /** Job 11: the paint brush opens CoolPanelPaintScreen; Done paints the panel and the panel touching it through PanelPaintMixin. */
    @Test
    void paintBrushPaintsConnectedPanels() {
        ResourceLocation gray = ResourceLocation.fromNamespaceAndPath(DashPanelsUltra.MOD_ID, "gray_metal");
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            game.place(DashPanelsUltra.PANEL.get(), PANEL);
            game.place(DashPanelsUltra.PANEL.get(), PANEL.relative(Direction.EAST));
            // A stock Dash Panels panel on the west side shows that painting does not reach panels
            // of the base mod.
            game.place(PanelBlocks.PANEL.get(), PANEL.relative(Direction.WEST));
            use(game, new ItemStack(PanelItems.PAINT_BRUSH.get()), TOP);
            game.tick(1);
            CoolPanelPaintScreen screen = assertInstanceOf(CoolPanelPaintScreen.class, mc.screen);
            // The dialog is 292 by 194 and centred, so every click is an offset from its top-left
            // corner; the last click falls 16 and 15 pixels inside the bottom-right corner.
            int left = (screen.width - 292) / 2, top = (screen.height - 194) / 2;
            screen.mouseClicked(left + 40, top + 38, 0);
            // The first edit box takes the hex colour, without a leading hash.
            screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("336699");
            screen.mouseClicked(left + 100, top + 150, 0);
            screen.mouseClicked(left + 292 - 16, top + 194 - 15, 0);
            for (BlockPos pos : List.of(PANEL, PANEL.relative(Direction.EAST))) {
                UltraPanelBlockEntity panel = (UltraPanelBlockEntity) game.level.getBlockEntity(pos);
                assertEquals(gray, panel.skin);
                // Both Ultra panels get the gray_metal skin and the colour 0x336699.
                assertEquals(0x336699, panel.skinColor);
            }
            // PanelPaint spreads over touching Ultra panels only; Dash Panels' own handler would paint this stock panel of the network too.
            assertNull(((AbstractPanelBlockEntity) game.level.getBlockEntity(PANEL.relative(Direction.WEST))).skin);
        }
    }
}
