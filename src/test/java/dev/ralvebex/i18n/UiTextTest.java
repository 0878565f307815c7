/*
 * Tests that UiText maps interface strings written in any supported language to a single
 * translation key. Unknown text is returned as a literal, and a "Source:" prefix is handled
 * separately. A second test places two Ultra panels and uses the remote wire item on them in game,
 * then checks that its chat messages come out as the translated English text.
 */
package dev.ralvebex.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class UiTextTest {
    /** UiText rules: any language's source gives one key, trailing spaces are kept, "Source: x" keeps x, unknown text stays literal. */
    @Test
    void sourcesMapToKeys() {
        // Russian, English, Ukrainian and German forms of "Save" must all give this one
        // translatable component.
        Component save = Component.translatable("ui.dashpanels_ultra.text_01");
        for (String source : new String[]{"Сохранить", "Save", "Зберегти", "Speichern"})
            assertEquals(save, UiText.component(source), source);
        // Leading spaces are dropped and trailing spaces are kept.
        assertEquals("Save  ", UiText.text("  Save  "));
        // The prefix is translated and the text after it passes through unchanged.
        assertEquals("Source: Рычаг 1", UiText.text("Источник: Рычаг 1"));
        assertEquals("Source: Lever", UiText.text("Source: Lever"));
        // A leading space prevents the prefix match, and "Source:" without a space after the colon
        // is not a prefix either, so both stay literal.
        assertEquals(Component.literal(" Quelle: Hebel"), UiText.component(" Quelle: Hebel"));
        assertEquals(Component.literal("Source:X"), UiText.component("Source:X"));
    }

    /** UiText in job 9: the remote wire's controller-enabled and wire-removed messages are translated. */
    @Test
    void remoteWireMessagesAreTranslated() {
        try (Game game = new Game()) {
            BlockPos a = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            BlockPos b = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(2, 64, 0));
            game.tick(1);
            game.look(new Vec3(1, 66, 0.5), new Vec3(1, 65, 0.5));
            ItemStack wire = new ItemStack(DashPanelsUltra.REMOTE_WIRE.get());
            // Wiring a to b and then b to a again removes the wire, which produces the "removed"
            // message.
            for (BlockPos pos : new BlockPos[]{a, b, a, b})
                game.use(wire, pos, Direction.UP, Vec3.atCenterOf(pos).add(0, 0.5, 0));
            assertEquals("Invisible panel wire removed", game.lastMessage());

            game.player.setShiftKeyDown(true);
            // Using the wire in the air while sneaking changes its mode; the next use on panel a
            // enables that panel as a controller.
            game.player.gameMode.useItem(game.player, game.level, wire, InteractionHand.MAIN_HAND);
            game.player.setShiftKeyDown(false);
            game.use(wire, a, Direction.UP, Vec3.atCenterOf(a).add(0, 0.5, 0));
            assertEquals("Controller enabled. Wrench: settings; empty hand: control.", game.lastMessage());
        }
    }
}
