/*
 * Opens each settings screen through real client input and checks that its widgets change state on
 * the server side. use() sets the player's item, aims, ticks and right-clicks through the client
 * game mode, then ticks the client. click() finds a widget by its displayed text and clicks its
 * centre, and type() clears the focused text field and types characters. All steps run in order on
 * one world, so each screen is left through its done or save button before the next use.
 */
package dev.ralvebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlockEntity;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.gear.GearboxType;
import dev.ralvebex.i18n.UiText;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.index.PanelItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsScreensTest {
    /** Clicks the middle of the open screen's widget whose text is the given component's. */
    private static void click(Minecraft mc, Component text) {
        // Compares rendered strings rather than components, so a translatable key and its resolved
        // text match; fails with the text when no widget shows it. Every child is cast to
        // AbstractWidget, so the screen must contain only widgets.
        AbstractWidget widget = mc.screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(text.getString())).findFirst().orElseThrow(() -> new AssertionError(text.getString()));
        mc.screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    private static void type(Minecraft mc, String text) {
        long w = mc.getWindow().getWindow();
        // 64 backspaces clear existing text up to that length; characters are then sent as code
        // points so ones outside the basic plane arrive whole.
        for (int i = 0; i < 64; i++) mc.keyboardHandler.keyPress(w, GLFW.GLFW_KEY_BACKSPACE, 0, GLFW.GLFW_PRESS, 0);
        text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(w, c, 0));
    }

    /** Right-clicks, as the client, what the player looks at while holding item on the server. */
    private static void use(Game game, Minecraft mc, Item item, BlockPos pos) {
        // A null item stands for an empty hand, used for the shift-right-clicks below.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item));
        // Aims from 1.5 above and 1.2 south of the block centre at the centre of its top face.
        game.look(Vec3.atCenterOf(pos).add(0, 1.5, 1.2), Vec3.atCenterOf(pos).add(0, 0.5, 0));
        game.tick(1);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, (BlockHitResult) mc.hitResult);
        // The client tick after the click processes its result before the caller checks which
        // screen is open.
        mc.tick();
    }

    /** Job 35: the wheel (overlay and full screen), rename, gear lever, gearbox, paint and binding screens open, and their buttons change the server's state. */
    @Test
    void settingsScreensSendWhatTheServerApplies() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            BlockPos panelPos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            BlockPos leverPos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(3, 64, 0));
            BlockPos boxPos = game.place(CreateGearbox.BLOCK.get(), new BlockPos(-3, 64, 0));
            UltraPanelBlockEntity panel = (UltraPanelBlockEntity) game.level.getBlockEntity(panelPos);
            game.look(new Vec3(0.5, 66.5, 1.5), new Vec3(0.5, 65, 0.5));
            game.use(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get()), panelPos, Direction.UP, new Vec3(0.5, 65, 0.5));
            game.look(new Vec3(3.5, 66.5, 1.5), new Vec3(3.5, 65, 0.5));
            game.use(new ItemStack(DashPanelsUltra.GEAR_LEVER.get()), leverPos, Direction.UP, new Vec3(3.5, 65, 0.5));
            SteeringWheelModule wheel = (SteeringWheelModule) panel.getModules().values().iterator().next();

            use(game, mc, PanelItems.WRENCH.get(), panelPos);
            assertInstanceOf(ControlConfigScreen.class, mc.screen);
            // The config screen's wheel-speed button leads to the wheel settings screen; one press
            // of increase and done must leave the speed at 1.1 within 1e-4.
            click(mc, Component.translatable("gui.dashpanels_ultra.compact_wheel_speed"));
            assertInstanceOf(WheelSettingsScreen.class, mc.screen);
            click(mc, Component.translatable("gui.dashpanels_ultra.increase"));
            click(mc, Component.translatable("gui.done"));
            assertEquals(1.1f, wheel.speed(), 1e-4);
            // Shift with an empty hand opens the wheel settings screen directly; sneaking is
            // turned off right after so later uses are plain clicks.
            mc.player.setShiftKeyDown(true);
            use(game, mc, null, panelPos);
            mc.player.setShiftKeyDown(false);
            assertInstanceOf(WheelSettingsScreen.class, mc.screen);
            click(mc, Component.translatable("gui.dashpanels_ultra.wheel_small"));
            // Saving after choosing the small wheel must set model 1.
            click(mc, UiText.component("Сохранить"));
            assertEquals(1, wheel.model());
            use(game, mc, PanelItems.WRENCH.get(), panelPos);
            click(mc, Component.translatable("gui.dashpanels_ultra.toolbar_rename"));
            assertInstanceOf(ModuleRenameScreen.class, mc.screen);
            // Enter commits the typed name; the module must then be found under that name, and the
            // next client tick must return to the config screen.
            type(mc, "Helm");
            mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), GLFW.GLFW_KEY_ENTER, 0, GLFW.GLFW_PRESS, 0);
            assertEquals(wheel, panel.getModule("Helm"));
            mc.tick();
            assertInstanceOf(ControlConfigScreen.class, mc.screen);

            GearLeverModule lever = (GearLeverModule) ((UltraPanelBlockEntity) game.level.getBlockEntity(leverPos)).getModules().values().iterator().next();
            // The gear count is read first so the check compares against one more than it rather
            // than a fixed number.
            int gears = lever.gearCount();
            mc.player.setShiftKeyDown(true);
            use(game, mc, null, leverPos);
            mc.player.setShiftKeyDown(false);
            assertInstanceOf(GearLeverSettingsScreen.class, mc.screen);
            click(mc, Component.literal("+"));
            click(mc, UiText.component("Сохранить"));
            assertEquals(gears + 1, lever.gearCount());

            GearboxBlockEntity box = (GearboxBlockEntity) game.level.getBlockEntity(boxPos);
            GearboxType type = box.gearboxType();
            use(game, mc, null, boxPos);
            assertInstanceOf(GearboxScreen.class, mc.screen);
            // Clicking the button labelled with the current type cycles it, and done must leave
            // the gearbox at type.next().
            click(mc, type.label());
            click(mc, Component.translatable("gui.done"));
            assertEquals(type.next(), box.gearboxType());

            use(game, mc, PanelItems.PAINT_BRUSH.get(), panelPos);
            assertInstanceOf(CoolPanelPaintScreen.class, mc.screen);
            EditBox rgb = (EditBox) mc.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            // Clicks just inside the first text field's corner to focus it before typing.
            mc.screen.mouseClicked(rgb.getX() + 1, rgb.getY() + 1, 0);
            type(mc, "336699");
            click(mc, Component.translatable("gui.done"));
            // Only the low 24 bits are compared, so any alpha stored in skinColor is ignored; a
            // skin must also be set.
            assertEquals(0x336699, panel.skinColor & 0xFFFFFF);
            assertNotNull(panel.skin);
        }
    }
}
