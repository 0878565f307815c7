/*
 * Runs the panel's computer modules end to end on both sides of the game. A helper places a
 * monitor or disk computer on a fresh panel, and later checks read the module's client copy by
 * name to confirm that state was synced. The tests open the embedded ComputerCraft computer and
 * follow its terminal and peripherals to the client, then run the disk computer's boot, diskette
 * and eject flow. The last test feeds Create Radar tracks into radar mode and zooms with the
 * scroll wheel. sneakUse keeps the server and client players' sneak state in step, because it
 * decides what a use does.
 */
package dev.ralvebex.computer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.radar.RadarBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.DiskComputerModule.Mode;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import io.netty.buffer.Unpooled;

import moth.boxxed.panels.index.PanelItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ComputerTest {
    /**
     * Every helper places and uses at this one panel position.
     */
    private static final BlockPos PANEL = new BlockPos(0, 64, 0);
    /**
     * Centre of the panel block's top face, where every use is aimed.
     */
    private static final Vec3 TOP = new Vec3(0.5, 65, 0.5);

    /** A monitor or disk computer on a fresh Ultra panel, placed by the player looking down at its top. */
    @SuppressWarnings("unchecked")
    private static <T extends MonitorModule> T place(Game game, UltraModules.Kind kind) {
        // Sets up the client first, because later checks read the client copy through panel(game,
        // true).
        game.client();
        game.place(DashPanelsUltra.PANEL.get(), PANEL);
        // Looks down from slightly south of centre at the top face before using the module item.
        game.look(new Vec3(0.5, 66.5, 0.7), TOP);
        game.use(new ItemStack(UltraModules.ITEMS.get(kind).get()), PANEL, Direction.UP, TOP);
        game.tick(2);
        // A fresh panel holds only the module just placed, so the first server-side module is it.
        // The unchecked cast trusts the caller's type.
        return (T) panel(game, false).getModules().values().iterator().next();
    }

    private static UltraPanelBlockEntity panel(Game game, boolean client) {
        // Chooses the client or server level; both copies of the panel live at PANEL.
        return (UltraPanelBlockEntity) (client ? Minecraft.getInstance().level : game.level).getBlockEntity(PANEL);
    }

    @SuppressWarnings("unchecked")
    private static <T extends MonitorModule> T seen(Game game, T computer) {
        // Finds the client copy of a module by its name, so assertions on it only pass once the
        // server state has synced.
        return (T) panel(game, true).getModule(computer.getName());
    }

    private static void sneakUse(Game game, boolean sneak, ItemStack stack) {
        // The server and client players both get the shift flag so both sides handle the use the
        // same way.
        game.player.setShiftKeyDown(sneak);
        Minecraft.getInstance().player.setShiftKeyDown(sneak);
        game.use(stack, PANEL, Direction.UP, TOP);
        // Two ticks give the use and its sync time to arrive before the caller asserts.
        game.tick(2);
    }

    /** Job 23: use opens the embedded computer, its screen reaches the client, monitor and speaker peripherals, id kept in the item. */
    @Test
    void monitorRunsEmbeddedComputer() throws LuaException {
        try (Game game = new Game()) {
            MonitorModule monitor = place(game, UltraModules.Kind.MONITOR);
            // A plain empty-hand use opens the embedded computer's menu, and its computer is
            // already switched on.
            sneakUse(game, false, ItemStack.EMPTY);
            ServerComputer computer = assertInstanceOf(AbstractComputerMenu.class, game.player.containerMenu).getComputer();
            assertTrue(computer.isOn());
            // The monitor module is attached as the computer's top peripheral.
            assertEquals("monitor", computer.getPeripheral(ComputerSide.TOP).getType());
            var screen = (TermMethods) computer.getPeripheral(ComputerSide.TOP);
            screen.setCursorPos(1, 1);
            screen.write("Hello CC");
            // Using a speaker item on the module adds a speaker peripheral on the computer's right
            // side.
            sneakUse(game, false, new ItemStack(DashPanelsUltra.SPEAKER.get()));
            assertEquals("speaker", computer.getPeripheral(ComputerSide.RIGHT).getType());

            MonitorModule seen = seen(game, monitor);
            // The client's screen bytes are in CC's TerminalState stream format, so they are
            // decoded and rebuilt into a terminal to read its first line.
            var terminal = TerminalState.STREAM_CODEC.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(seen.screen()))).create();
            assertTrue(terminal.getLine(0).startsWith("Hello CC"), terminal.getLine(0));
            assertEquals(computer.getID(), seen.computerId());
            assertTrue(seen.on());

            // Sneaking with the wrench takes the module back into the inventory as an item. A new
            // module restored from that item gets the same computer id.
            sneakUse(game, true, new ItemStack(PanelItems.WRENCH.get()));
            MonitorModule restored = new MonitorModule(0, 0);
            restored.restoreItem(game.player.getInventory().items.stream()
                    .filter(s -> s.is(UltraModules.ITEMS.get(UltraModules.Kind.MONITOR).get())).findFirst().orElseThrow());
            assertEquals(computer.getID(), restored.computerId());
        }
    }

    /** Job 24: the BIOS waits for a disk; the drive opens, a diskette boots a game, ejects, and a CC disk opens its computer. */
    @Test
    void insertDisketteAndBoot() {
        try (Game game = new Game()) {
            DiskComputerModule computer = place(game, UltraModules.Kind.MONITOR_COMPUTER);
            // With no disk inserted, the client copy reports the "insert_disk" status.
            assertEquals("insert_disk", seen(game, computer).status());

            // A sneaking empty-hand use opens the drive before the diskette is inserted.
            sneakUse(game, true, ItemStack.EMPTY);
            ItemStack disk = new ItemStack(DisketteItems.GAME.get());
            sneakUse(game, false, disk);
            // Inserting takes the diskette out of the held stack.
            assertTrue(disk.isEmpty());
            DiskComputerModule client = seen(game, computer);
            assertEquals(Mode.SNAKE, client.mode());
            assertTrue(client.powered() && !client.driveOpen() && client.paused());
            // The snake game starts on cells 200, 199, 198, where cells are x + 24 * y.
            assertEquals(java.util.List.of(200, 199, 198), client.snake());

            // A sneaking use followed by a plain empty-hand use ends the game: the mode returns to
            // NONE and the game diskette is back in the inventory.
            sneakUse(game, true, ItemStack.EMPTY);
            sneakUse(game, false, ItemStack.EMPTY);
            assertEquals(Mode.NONE, computer.mode());
            assertTrue(game.player.getInventory().items.stream().anyMatch(s -> s.is(DisketteItems.GAME.get())));

            // A CC diskette switches the module to its computer, and an empty-hand use then opens
            // the computer menu.
            sneakUse(game, false, new ItemStack(DisketteItems.CC.get()));
            assertTrue(computer.ccActive());
            sneakUse(game, false, ItemStack.EMPTY);
            assertInstanceOf(AbstractComputerMenu.class, game.player.containerMenu);
        }
    }

    /** Job 24: radar mode lists Create Radar tracks, and scrolling over the screen zooms (computer_screen_click). */
    @Test
    void radarContactsAndScrollZoom() {
        try (Game game = new Game()) {
            DiskComputerModule computer = place(game, UltraModules.Kind.MONITOR_COMPUTER);
            sneakUse(game, true, ItemStack.EMPTY);
            sneakUse(game, false, new ItemStack(DisketteItems.RADAR.get()));

            // The filterer and radar block entities are set straight into the level on air, next
            // to each other.
            BlockPos filterPos = new BlockPos(8, 64, 0), radarPos = new BlockPos(9, 64, 0);
            game.level.setBlockEntity(new NetworkFiltererBlockEntity(filterPos, Blocks.AIR.defaultBlockState()));
            RadarBlockEntity radar = new RadarBlockEntity(radarPos, Blocks.AIR.defaultBlockState());
            game.level.setBlockEntity(radar);
            // The radar is registered in the network group keyed by the filterer's position, and
            // that group is the one linkRadar attaches to.
            NetworkData.get(game.level).addGroup(filterPos).radars.add(radarPos);
            // A single track 64 blocks east of the radar's centre.
            radar.tracks.add(new RadarTrack("ship", radarPos.getCenter().add(64, 0, 0), "vs2:ship"));
            computer.linkRadar(filterPos);
            game.tick(12);
            DiskComputerModule client = seen(game, computer);
            assertEquals("ship", client.contactId(0));
            // Before zooming the contact reads (250, 0).
            assertArrayEquals(new int[]{250, 0}, client.contacts());

            // moduleMatrix maps module-local coordinates onto the panel. The player is made to
            // look from above down onto a point on the module's screen so that the scroll counts
            // as over it.
            var matrix = panel(game, false).moduleMatrix(computer);
            Vec3 base = Vec3.atLowerCornerOf(PANEL);
            game.look(base.add(new Vec3(matrix.transformPosition(new Vector3f(0.375f, 1.5f, -0.5f)))),
                    base.add(new Vec3(matrix.transformPosition(new Vector3f(0.375f, 0.5f, 0.06f)))));
            game.tick(1);
            var mc = Minecraft.getInstance();
            // One upward scroll step.
            mc.mouseHandler.onScroll(mc.getWindow().getWindow(), 0, 1);
            game.tick(12);
            assertEquals(128, client.range());
            // At range 128 the same ship reads (500, 0), twice as far out as before the zoom.
            assertArrayEquals(new int[]{500, 0}, client.contacts());
        }
    }
}
