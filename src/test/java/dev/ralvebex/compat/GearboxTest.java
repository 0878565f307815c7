/*
 * Drives the Create-compatible gearbox end to end in a test game. One test binds a panel's gear
 * lever and pedal to the gearbox with the remote wire and follows the output speed through drive
 * mode, pedal release and a redstone brake. Another opens the settings screen with an empty hand,
 * presses its buttons and then compares two rendered frames. The last shows KineticRefresh
 * deferring speed callbacks and client packets until the outermost batch ends. The helpers share
 * the fixed PANEL and BOX positions and the facing set in gearbox, which output relies on.
 */
package dev.ralvebex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.client.GearboxScreen;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlock;
import dev.ralvebex.compat.create.GearboxBlockEntity;
import dev.ralvebex.compat.create.KineticRefresh;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.gear.GearMode;
import dev.ralvebex.gear.GearboxType;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GearboxTest {
    /**
     * Both blocks sit on the same row, the gearbox three blocks east of the panel.
     */
    static final BlockPos PANEL = new BlockPos(0, 64, 0), BOX = new BlockPos(3, 64, 0);

    /** A gearbox turning about X, driven at 64 rpm from its west side. */
    private static GearboxBlockEntity gearbox(Game game) {
        // Flag 3 is the usual block-update-and-notify mode. FACING EAST gives the X axis that the
        // source and output sides below assume.
        game.level.setBlock(BOX, CreateGearbox.BLOCK.get().defaultBlockState().setValue(GearboxBlock.FACING, Direction.EAST), 3);
        var box = (GearboxBlockEntity) game.level.getBlockEntity(BOX);
        // The west neighbour is named as the source, so the east side is the output that output()
        // reads.
        box.setSource(BOX.relative(Direction.WEST));
        box.setSpeed(64);
        return box;
    }

    /** Looks down at the top of pos at (x, z) and uses stack there. */
    private static void click(Game game, ItemStack stack, BlockPos pos, double x, double z) {
        Vec3 hit = new Vec3(pos.getX() + x, pos.getY() + 1, pos.getZ() + z);
        // The eye sits 1.5 blocks above the hit point and 0.01 further south, so the view points
        // almost straight down without being exactly vertical.
        game.look(hit.add(0, 1.5, 0.01), hit);
        game.use(stack, pos, Direction.UP, hit);
    }

    private static float output(GearboxBlockEntity box) {
        // Reads the speed passed out of the east face, the side opposite the west source.
        return box.propagatedSpeed(Direction.EAST);
    }

    private static void press(Screen screen, Component label) {
        // Every child is cast to AbstractWidget, and the match is on visible widgets whose text
        // equals the label. orElseThrow fails the test when no such button is shown.
        var widget = screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.visible && w.getMessage().getString().equals(label.getString())).findFirst().orElseThrow();
        // Clicks one pixel inside the widget's top-left corner with button 0, the left mouse
        // button.
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    /** Job 27: the output follows the lever bound by the remote wire, the bound gas pedal and a redstone brake. */
    @Test
    void outputFollowsLeverPedalAndRedstone() {
        try (Game game = new Game()) {
            game.place(DashPanelsUltra.PANEL.get(), PANEL);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(PANEL);
            // The gear lever goes on the west half of the panel top and the pedal on the east
            // half. Those same x offsets are used later to pick each module with the wire.
            click(game, new ItemStack(DashPanelsUltra.GEAR_LEVER.get()), PANEL, 0.25, 0.5);
            click(game, new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.PEDAL).get()), PANEL, 0.75, 0.5);
            var lever = (GearLeverModule) panel.getModules().values().stream().filter(GearLeverModule.class::isInstance).findFirst().orElseThrow();
            var pedal = (MachineModule) panel.getModules().values().stream().filter(MachineModule.class::isInstance).findFirst().orElseThrow();
            var box = gearbox(game);
            ItemStack wire = new ItemStack(DashPanelsUltra.REMOTE_WIRE.get());
            // Each pair of wire clicks binds one module to the gearbox: first the lever at x 0.25,
            // then the pedal at x 0.75.
            click(game, wire, PANEL, 0.25, 0.5);
            click(game, wire, BOX, 0.5, 0.5);
            click(game, wire, PANEL, 0.75, 0.5);
            click(game, wire, BOX, 0.5, 0.5);
            // A full pedal alone gives no output because the lever has not been put in drive yet.
            pedal.signal(15);
            game.tick(10);
            assertEquals(0, output(box));

            lever.setMode(GearMode.DRIVE);
            game.tick(10);
            // After 10 ticks in DRIVE with the pedal at 15, the lever reports gear 4 and the
            // output is 64 × 0.8 = 51.2 rpm, checked to within 0.001.
            assertEquals(64 * .8f, output(box), 1e-3f);
            assertEquals(4, lever.gear());
            pedal.signal(0);
            // Releasing the pedal gets a 30-tick wait, longer than the other steps, before the
            // output is expected to reach 0.
            game.tick(30);
            assertEquals(0, output(box));
            pedal.signal(15);
            game.tick(10);
            assertEquals(64 * .8f, output(box), 1e-3f);
            // A redstone wire at full power under the gearbox brings the output back to 0 even
            // though the pedal is still at 15.
            game.level.setBlock(BOX.below(), Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.POWER, 15), 3);
            game.tick(20);
            assertEquals(0, output(box));
        }
    }

    /** Job 27: an empty hand opens the settings screen, Done saves them on the server, and the renderer turns only the driven half. */
    @Test
    void settingsScreenSavesAndRendererTurnsInputHalf() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            var box = gearbox(game);
            game.tick(1);
            // An empty hand on the gearbox top opens its settings screen on the client after one
            // tick.
            click(game, ItemStack.EMPTY, BOX, 0.5, 0.5);
            game.tick(1);
            var screen = assertInstanceOf(GearboxScreen.class, mc.screen);
            assertEquals(7, screen.children().stream().filter(EditBox.class::isInstance).count());
            // The labels are matched as translated strings, so these presses depend on the current
            // text of the type and increase buttons.
            press(screen, GearboxType.SELECTOR.label());
            press(screen, Component.translatable("gui.dashpanels_ultra.increase"));
            press(screen, Component.translatable("gui.done"));
            // Done closes the screen. The next checks read the server-side block entity, so the
            // new gear count and type must already have reached the server.
            assertNull(mc.screen);
            assertEquals(6, box.gearCount());
            assertEquals(GearboxType.SELECTOR.next(), box.gearboxType());

            // The same vertex list is read after each render call, so it holds whatever the latest
            // frame drew.
            List<MultiBufferSource.BufferSource.Vertex> drawn = mc.renderBuffers().bufferSource().vertices();
            mc.gameRenderer.render(0, 0, 0);
            // Only solid-layer vertices are kept; the test expects exactly two of them.
            List<Vec3> before = drawn.stream().filter(v -> v.type == RenderType.solid()).map(v -> new Vec3(v.x, v.y, v.z)).toList();
            game.tick(3);
            mc.gameRenderer.render(0, 0, 0);
            List<Vec3> after = drawn.stream().filter(v -> v.type == RenderType.solid()).map(v -> new Vec3(v.x, v.y, v.z)).toList();
            assertEquals(2, before.size());
            // Three ticks later the first solid vertex has moved and the second has not: only one
            // half of the gearbox turns.
            assertNotEquals(before.get(0), after.get(0));
            assertEquals(before.get(1), after.get(1));
        }
    }

    /** Job 27: KineticRefresh holds speed callbacks and packets to the end of the outer batch, and drops a speed that returns to its start. */
    @Test
    void kineticRefreshBatchesCallbacksAndPackets() {
        try (Game game = new Game()) {
            // A one-element array lets the anonymous subclass below count onSpeedChanged calls
            // from inside its method.
            int[] calls = {0};
            Minecraft mc = game.client();
            game.level.setBlock(BOX, CreateGearbox.BLOCK.get().defaultBlockState().setValue(GearboxBlock.FACING, Direction.EAST), 3);
            var box = (GearboxBlockEntity) game.level.getBlockEntity(BOX);
            // A kinetic block entity east of the gearbox whose only job is to count speed-change
            // callbacks.
            var shaft = new KineticBlockEntity(CreateGearbox.ENTITY.get(), BOX.relative(Direction.EAST), box.getBlockState()) {
                @Override public void onSpeedChanged(float previous) { calls[0]++; }
            };
            game.level.setBlockEntity(shaft);
            box.setSpeed(8);
            // Attaching and then detaching in one batch returns the speed to where it started, so
            // no callback fires at all.
            KineticRefresh.run(() -> { box.attachKinetics(); box.detachKinetics(); });
            assertEquals(0, calls[0]);
            // In a nested run the inner batch delivers nothing; the single callback only arrives
            // when the outer batch ends.
            KineticRefresh.run(() -> {
                KineticRefresh.run(box::attachKinetics);
                assertEquals(0, calls[0]);
            });
            assertEquals(1, calls[0]);
            box.setSpeed(16);
            // Outside any batch the callback fires at once, taking the count from 1 to 2.
            box.attachKinetics();
            assertEquals(2, calls[0]);

            // The client copy of the gearbox, used to see when the sync packet actually arrives.
            var mirror = (KineticBlockEntity) mc.level.getBlockEntity(BOX);
            KineticRefresh.run(() -> {
                box.setSpeed(32);
                box.sendData();
                // Inside the batch, sendData is held back, so the client still shows speed 0.
                assertEquals(0, mirror.getSpeed());
            });
            assertEquals(32, mirror.getSpeed());
        }
    }
}
