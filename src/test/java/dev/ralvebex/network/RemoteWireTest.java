/*
 * Drives the remote wire item and the panel graph in a throwaway game world created per test. The
 * two helpers place an Ultra panel with an optional module and look up module items, and every
 * interaction goes through SignalTest.click, which aims at a slot on a block's top face. A link
 * always takes two clicks with the same wire stack: the first on the source, the second on the
 * target. Results are checked through the last chat message and the state of the linked objects.
 * The second test also checks id reassignment for copied panels, link toggling, contact neighbours
 * and clearing of the graph on close.
 */
package dev.ralvebex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;

import dan200.computercraft.shared.ModRegistry;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlockEntity;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlock;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.HashSet;
import java.util.Set;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.index.PanelBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RemoteWireTest {
    /** An Ultra panel at pos, with the module item (if any) placed in slot i of its top. */
    private static UltraPanelBlockEntity panel(Game game, BlockPos pos, Item module, int i) {
        // The cast below relies on this placement creating an UltraPanelBlockEntity at pos. With a
        // null module the panel stays bare.
        game.place(DashPanelsUltra.PANEL.get(), pos);
        // SignalTest.click maps slot i to x offset 0.2 + 0.3 i on the top face, so slot 0 is at
        // 0.2 and slot 2 at 0.8.
        if (module != null) SignalTest.click(game, new ItemStack(module), pos, i);
        return (UltraPanelBlockEntity) game.level.getBlockEntity(pos);
    }

    private static Item ultra(UltraModules.Kind kind) {
        // ITEMS maps each kind to a supplier, and get() resolves the registered item at call time.
        return UltraModules.ITEMS.get(kind).get();
    }

    /** Job 9: the remote wire binds a pedal to a gearbox, links two panels into one network, enables a controller, links a radar disk computer to a filterer and a keyboard to that computer, to a fresh copy of its panel and to a ComputerCraft computer. */
    @Test
    void remoteWireLinks() {
        try (Game game = new Game()) {
            // a, the gearbox and b sit at x 0, 2 and 4 with one-block gaps, so nothing touches and
            // any connection has to come from the wire.
            BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(4, 64, 0), gearbox = new BlockPos(2, 64, 0);
            BlockPos c = new BlockPos(0, 64, 4), k = new BlockPos(4, 64, 4), filterer = new BlockPos(2, 64, 4);
            // Only first carries a module, the pedal in slot 0. Second is an empty panel used as a
            // network partner.
            UltraPanelBlockEntity first = panel(game, a, ultra(UltraModules.Kind.PEDAL), 0), second = panel(game, b, null, 0);
            game.place(CreateGearbox.BLOCK.get(), gearbox);
            ItemStack wire = new ItemStack(DashPanelsUltra.REMOTE_WIRE.get());

            // (c) pedal to gearbox
            SignalTest.click(game, wire, a, 0);
            assertEquals("First point selected", game.lastMessage());
            SignalTest.click(game, wire, gearbox, 1);
            assertEquals("Connected", game.lastMessage());
            // assertSame checks identity: the gearbox holds the panel's own pedal module, not an
            // equal copy.
            assertSame(first.getModules().values().iterator().next(), ((GearboxBlockEntity) game.level.getBlockEntity(gearbox)).pedal());

            // (a) two panels form one network
            assertFalse(first.getOrCreate().hasMember(second));
            // Slot 2 of a holds no module (the pedal is in slot 0), and slot 1 of b is empty too,
            // so these clicks link the two panels themselves.
            SignalTest.click(game, wire, a, 2);
            SignalTest.click(game, wire, b, 1);
            assertEquals("Connected", game.lastMessage());
            assertTrue(first.getOrCreate().hasMember(second));

            // (b) sneak-use toggles the mode; a click in controller mode enables the panel
            game.player.setShiftKeyDown(true);
            // useItem is called directly with no block hit, so sneaking plus use switches the
            // wire's mode rather than selecting a point.
            game.player.gameMode.useItem(game.player, game.level, wire, InteractionHand.MAIN_HAND);
            assertEquals("Wire: control panel mode", game.lastMessage());
            game.player.setShiftKeyDown(false);
            SignalTest.click(game, wire, a, 2);
            assertEquals("Controller enabled. Wrench: settings; empty hand: control.", game.lastMessage());
            // The enabled flag is stored in RemoteData, keyed by the panel's RemoteGraph id rather
            // than its position.
            assertTrue(RemoteData.get(game.level).enabled(RemoteGraph.id(first)));

            // (d) radar disk computer to a Create Radar filterer
            DiskComputerModule computer = (DiskComputerModule) panel(game, c, ultra(UltraModules.Kind.MONITOR_COMPUTER), 1).getModules().values().iterator().next();
            game.player.setShiftKeyDown(true);
            SignalTest.click(game, ItemStack.EMPTY, c, 1);
            game.player.setShiftKeyDown(false);
            SignalTest.click(game, new ItemStack(DisketteItems.RADAR.get()), c, 1);
            assertEquals(DiskComputerModule.Mode.RADAR, computer.mode());
            // Only a filterer block entity is installed, over an air state, so the wire connects
            // to it without a placed block.
            game.level.setBlockEntity(new NetworkFiltererBlockEntity(filterer, Blocks.AIR.defaultBlockState()));
            SignalTest.click(game, wire, c, 1);
            SignalTest.click(game, wire, filterer, 1);
            assertEquals("Connected", game.lastMessage());
            // The computer records the filterer by its block position.
            assertEquals(filterer, computer.radar());

            // (e) keyboard to that computer
            KeyboardModule keyboard = (KeyboardModule) panel(game, k, ultra(UltraModules.Kind.KEYBOARD), 1).getModules().values().iterator().next();
            SignalTest.click(game, wire, k, 1);
            SignalTest.click(game, wire, c, 1);
            assertEquals("Connected", game.lastMessage());
            // A keyboard linked to a module stores that module's id under "monitor" in its
            // computerTarget tag.
            assertEquals(computer.id(), keyboard.computerTarget().getUUID("monitor"));

            // (e) a copy of that computer's panel, linked before its first tick, is stored under its own id
            UltraPanelBlockEntity copy = panel(game, new BlockPos(2, 64, 8), null, 0);
            // Loading c's saved data gives the copy the same panel id as c, and no tick runs
            // before the link. The assertion below therefore shows that the link resolves to the
            // copy, not to the original panel at c.
            copy.loadWithComponents(game.level.getBlockEntity(c).saveWithoutMetadata(game.level.registryAccess()), game.level.registryAccess());
            SignalTest.click(game, wire, k, 1);
            SignalTest.click(game, wire, copy.getBlockPos(), 1);
            assertSame(copy, RemoteGraph.resolve(game.level, keyboard.computerTarget().getUUID("panel")));

            // (e) the keyboard to a placed ComputerCraft computer
            BlockPos cc = game.place(ModRegistry.Blocks.COMPUTER_NORMAL.get(), new BlockPos(6, 64, 4));
            SignalTest.click(game, wire, k, 1);
            SignalTest.click(game, wire, cc, 1);
            assertEquals("Connected", game.lastMessage());
            // For a plain block target the keyboard stores the position as a long under "pos"
            // instead of an id.
            assertEquals(cc.asLong(), keyboard.computerTarget().getLong("pos"));
        }
    }

    /** Job 9 rules: a copied panel id is reassigned, a link toggles on and off and the network splits, ultra-stock contact needs touching faces, and the graph is cleared when the server stops. */
    @Test
    void remoteGraphRules() {
        try (Game game = new Game()) {
            UltraPanelBlockEntity a = panel(game, new BlockPos(0, 64, 0), null, 0), b = panel(game, new BlockPos(4, 64, 0), null, 0);
            game.tick(1);
            // After one tick, b loads a's saved data and so carries a's id, as the next assertion
            // shows. The following tick gives b a new id.
            b.loadWithComponents(a.saveWithoutMetadata(game.level.registryAccess()), game.level.registryAccess());
            assertEquals(RemoteGraph.id(a), RemoteGraph.id(b));
            game.tick(1);
            assertNotEquals(RemoteGraph.id(a), RemoteGraph.id(b));
            assertSame(a, RemoteGraph.resolve(game.level, RemoteGraph.id(a)));
            assertSame(b, RemoteGraph.resolve(game.level, RemoteGraph.id(b)));

            // toggle returns true when it adds the link and false when it removes it, so the
            // second call with the same pair undoes the first.
            assertTrue(RemoteGraph.toggle(a, b));
            assertTrue(a.getOrCreate().hasMember(b));
            assertFalse(RemoteGraph.toggle(a, b));
            assertFalse(a.getOrCreate().hasMember(b));
            // Once the only link is removed, the two panels no longer share one network object.
            assertNotEquals(a.network, b.network);

            // This plain panel at x 1 touches a's east face.
            game.place(PanelBlocks.PANEL.get(), new BlockPos(1, 64, 0));
            BlockPos inset = new BlockPos(0, 64, 8);
            // Flag 3 updates neighbours and sends the change to clients. INSET 1 pulls the panel's
            // face away from the block edge, so the panel placed to its east no longer touches it.
            game.level.setBlock(inset, DashPanelsUltra.PANEL.get().defaultBlockState().setValue(UltraPanelBlock.INSET, 1), 3);
            game.place(PanelBlocks.PANEL.get(), inset.relative(Direction.EAST));
            Set<ModulesNetworkMember> touching = new HashSet<>(), apart = new HashSet<>();
            // neighbors adds the contacting members to the given set instead of returning a new
            // one.
            RemoteGraph.neighbors(a, touching);
            RemoteGraph.neighbors((ModulesNetworkMember) game.level.getBlockEntity(inset), apart);
            assertTrue(touching.contains(game.level.getBlockEntity(new BlockPos(1, 64, 0))));
            assertTrue(apart.isEmpty());

            // game.level stays readable after close, so resolve can be called, and it now returns
            // null for an id that resolved before.
            game.close();
            assertNull(RemoteGraph.resolve(game.level, RemoteGraph.id(a)));
        }
    }
}
