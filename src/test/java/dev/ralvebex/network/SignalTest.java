/*
 * Covers the signal wire, which carries a panel module or world block signal onto a block face as
 * redstone, and the module linker, which feeds one module's value into another module. click aims
 * at a slot on a block's top face. panel places an Ultra panel and fills its slots, then returns
 * its modules. data reads an item's custom data, and lamp reads a module's saved "value". Each
 * test clicks, ticks the world and then checks level signals, chat messages or item data. Links
 * are also added directly through SignalLinks and SignalWires to test the limits, persistence and
 * channel cycling.
 */
package dev.ralvebex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.content.modules.knob.KnobModule;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SignalTest {
    /**
     * TARGET is three blocks east of PANEL, well inside the 64-block wire range that wireRules
     * checks.
     */
    private static final BlockPos PANEL = new BlockPos(0, 64, 0), TARGET = new BlockPos(3, 64, 0);

    /** Looks down at slot i (x = 0.2 + 0.3 i, z = 0.5) of the top of the block at pos and clicks it with stack. */
    /** Uses stack on slot i (0, 1, 2 along x) of the top of the panel at pos. */
    static void click(Game game, ItemStack stack, BlockPos pos, int i) {
        // The eye looks straight down at the top face. For example, slot 1 of (3, 64, 0) is hit at
        // (3.5, 65, 0.5).
        game.useLooking(stack, pos, Direction.UP, new Vec3(pos.getX() + 0.2 + 0.3 * i, pos.getY() + 1, pos.getZ() + 0.5));
    }

    /** An Ultra panel with the given module items placed in slots 0, 1, 2 of its top. */
    private static List<Module> panel(Game game, BlockPos pos, Item... items) {
        game.place(DashPanelsUltra.PANEL.get(), pos);
        for (int i = 0; i < items.length; i++) click(game, new ItemStack(items[i]), pos, i);
        // The tests index this copy by slot, so they rely on getModules iterating in placement
        // order.
        return new ArrayList<>(((AbstractPanelBlockEntity) game.level.getBlockEntity(pos)).getModules().values());
    }

    private static CompoundTag data(ItemStack stack) {
        // A stack without custom data reads as an empty tag, so missing keys come back as empty
        // values instead of failing.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static int lamp(Module lamp) {
        CompoundTag tag = new CompoundTag();
        // saveData writes into a fresh tag, and "value" reads as 0 if the module does not write
        // it.
        lamp.saveData(tag, lamp.parentBlockEntity.getLevel().registryAccess());
        return tag.getInt("value");
    }

    /** Job 7: a switch wired to a block face powers it as real redstone; scrolling cycles the source, the wire view reaches the client, sneak-click removes the wire. */
    @Test
    void wirePowersBlockFace() {
        try (Game game = new Game()) {
            List<Module> switches = panel(game, PANEL, PanelItems.SWITCH.get(), PanelItems.SWITCH.get());
            // An empty-hand click on slot 0 flips the first switch on, so the wire source carries
            // 15.
            click(game, ItemStack.EMPTY, PANEL, 0);
            game.place(Blocks.REDSTONE_WIRE, TARGET);
            ItemStack wire = new ItemStack(DashPanelsUltra.SIGNAL_WIRE.get());
            click(game, wire, PANEL, 0);
            assertEquals("First point selected", game.lastMessage());
            // The first wire click records the selected source in the wire stack's own data under
            // signal_source.
            assertEquals(switches.getFirst().getName(), data(wire).getCompound("signal_source").getString("module"));
            click(game, wire, TARGET, 1);
            assertEquals("Connected", game.lastMessage());
            game.tick(1);
            // The wire powers TARGET as real redstone: the strong signal read downward and the
            // best neighbour signal above it are both 15.
            assertEquals(15, game.level.getSignal(TARGET, Direction.DOWN));
            assertEquals(15, game.level.getBestNeighborSignal(TARGET.above()));

            Minecraft mc = game.client();
            game.player.setItemInHand(InteractionHand.MAIN_HAND, wire);
            // The wire is held in hand for 30 ticks, which gives the wire view time to reach the
            // client, where the client level must then see the same power.
            game.tick(30);
            assertEquals(15, mc.level.getSignal(TARGET, Direction.DOWN), "the wire view reached the client");
            int slot = mc.player.getInventory().selected;
            // Scrolling one notch while holding the wire moves the source to the second switch and
            // leaves the selected hotbar slot unchanged.
            mc.mouseHandler.onScroll(mc.getWindow().getWindow(), 0, 1);
            game.tick(1);
            assertEquals(switches.get(1).getName(), data(game.player.getMainHandItem()).getCompound("signal_source").getString("module"));
            assertEquals(slot, mc.player.getInventory().selected);

            mc.player.setShiftKeyDown(true);
            // The tick carries the client-side sneak state to the server before the sneak-clicks
            // are made.
            game.tick(1);
            click(game, game.player.getMainHandItem(), TARGET, 1);
            click(game, game.player.getMainHandItem(), TARGET, 1);
            game.tick(1);
            // Two sneak-clicks on the target, followed by a tick, leave it unpowered.
            assertEquals(0, game.level.getSignal(TARGET, Direction.DOWN));
        }
    }

    /** Job 7 rules: a target over 64 blocks from its source is refused, snapshot rows, wires survive save and reload, the 4096 cap refuses a new wire but still removes one. */
    @Test
    void wireRules() {
        try (Game game = new Game()) {
            // far is 70 blocks from source, beyond the 64-block limit.
            BlockPos source = new BlockPos(0, 64, 0), far = new BlockPos(70, 64, 0);
            // A redstone wire at full POWER serves as a world-block source with no panel.
            game.level.setBlock(source, Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.POWER, 15), 3);
            ItemStack wire = new ItemStack(DashPanelsUltra.SIGNAL_WIRE.get());
            click(game, wire, source, 1);
            // The refused click on far leaves the selection in place, so the following click on
            // TARGET still links from source.
            click(game, wire, far, 1);
            click(game, wire, TARGET, 1);
            game.tick(1);
            assertEquals(0, game.level.getSignal(far, Direction.DOWN));
            assertEquals(15, game.level.getSignal(TARGET, Direction.DOWN));

            SignalWires wires = SignalWires.get(game.level);
            CompoundTag view = wires.snapshot(game.level);
            // List type 10 is the NBT compound tag type.
            CompoundTag row = view.getList("edges", 10).getCompound(0);
            assertEquals(1, view.getList("edges", 10).size());
            // A world-block source has no panel uuid and uses the channel "world".
            assertFalse(row.hasUUID("source_panel"));
            assertEquals("world", row.getString("source_channel"));
            assertEquals(TARGET.asLong(), row.getLong("target"));
            // Each signals row keeps one value per face, indexed by Direction's 3D data value.
            // UP's entry is 15 here.
            assertEquals(15, view.getList("signals", 10).getCompound(0).getIntArray("values")[Direction.UP.get3DDataValue()]);

            // Saving the data storage and ticking checks that the wire set is still in force after
            // the save.
            game.level.getDataStorage().save();
            game.tick(1);
            assertEquals(15, game.level.getSignal(TARGET, Direction.DOWN), "the reloaded wire powers its target");

            List<SignalWires.Edge> filler = new ArrayList<>();
            // i runs from 1 to 4095, which gives 4095 filler edges, each to a distinct target (i,
            // 0, 9) and all from one world source.
            for (int i = 1; i < 4096; i++)
                filler.add(new SignalWires.Edge(new SignalWires.Ref(BlockPos.ZERO, null, "", "world"),
                        new SignalWires.Ref(new BlockPos(i, 0, 9), null, "", ""), Direction.UP));
            SignalWires.get(game.level).restoreBlueprint(game.level, filler);
            // Once the cap is reached a new target is refused. Clicking TARGET, which already has
            // a wire, still removes it.
            click(game, wire, new BlockPos(5, 64, 0), 1);
            assertEquals("Wire limit reached", game.lastMessage());
            click(game, wire, TARGET, 1);
            assertEquals("Wire removed", game.lastMessage());
            game.tick(1);
            assertEquals(0, game.level.getSignal(TARGET, Direction.DOWN));
        }
    }

    /** Job 8: the module linker links a switch to a lamp, the lamp follows it each tick, and sneak-click clears the source. */
    @Test
    void linkerDrivesLamp() {
        try (Game game = new Game()) {
            List<Module> m = panel(game, PANEL, PanelItems.SWITCH.get(), PanelItems.INDICATOR_BULB.get());
            // This turns the switch on, so the lamp linked to it should read 15.
            click(game, ItemStack.EMPTY, PANEL, 0);
            ItemStack linker = new ItemStack(DashPanelsUltra.MODULE_LINKER.get());
            click(game, linker, PANEL, 0);
            assertEquals("Source: " + m.get(0).getName(), game.lastMessage());
            click(game, linker, PANEL, 1);
            assertEquals("Modules connected", game.lastMessage());
            game.tick(1);
            assertEquals(15, lamp(m.get(1)));
            game.player.setShiftKeyDown(true);
            // A sneak-click clears the linker's source. The plain click that follows has no source
            // and is refused with a message.
            click(game, linker, PANEL, 1);
            game.player.setShiftKeyDown(false);
            click(game, linker, PANEL, 1);
            assertEquals("Select a lever or button first", game.lastMessage());
        }
    }

    /** Job 8 rules: a lamp takes the max of its sources, links survive save and reload, unlinking resets it to 0, re-clicking the source steps through its channels and then clears it. */
    @Test
    void linkRules() {
        try (Game game = new Game()) {
            List<Module> m = panel(game, PANEL, PanelItems.KNOB.get(), PanelItems.SWITCH.get(), PanelItems.INDICATOR_BULB.get());
            CompoundTag angle = new CompoundTag();
            angle.putInt("angle", 144);
            ((KnobModule) m.get(0)).update(game.player, angle, game.level.registryAccess());
            // All three modules share the panel's id, so a Ref tells them apart by module name.
            UUID id = RemoteGraph.id(m.get(0).parentBlockEntity);
            SignalLinks.Ref knob = new SignalLinks.Ref(id, m.get(0).getName()), button = new SignalLinks.Ref(id, m.get(1).getName()),
                    lamp = new SignalLinks.Ref(id, m.get(2).getName());
            // toggle adds links directly, without the linker item. A lamp with two sources takes
            // the larger value.
            SignalLinks.get(game.level).toggle(knob, lamp);
            SignalLinks.get(game.level).toggle(button, lamp);
            game.tick(1);
            assertEquals(8, lamp(m.get(2)), "max of knob 8 and switch 0");
            game.level.getDataStorage().save();
            // After the save, an empty-hand click turns the switch on, and the lamp reads 15, the
            // larger of 8 and 15.
            click(game, ItemStack.EMPTY, PANEL, 1);
            game.tick(1);
            assertEquals(15, lamp(m.get(2)), "the reloaded links follow the switch");
            // toggle on an existing link removes it and returns false. With no sources left, the
            // lamp drops to 0.
            assertFalse(SignalLinks.get(game.level).toggle(knob, lamp));
            assertFalse(SignalLinks.get(game.level).toggle(button, lamp));
            game.tick(1);
            assertEquals(0, lamp(m.get(2)));

            BlockPos second = new BlockPos(0, 64, 3);
            String lever = panel(game, second, UltraModules.ITEMS.get(UltraModules.Kind.AIRCRAFT_LEVER).get()).getFirst().getName();
            ItemStack linker = new ItemStack(DashPanelsUltra.MODULE_LINKER.get());
            // The aircraft lever has two channels. Each click on it steps the source to lever_+
            // and then lever_-, and a third click clears the linker, leaving its data empty.
            for (String channel : List.of("+", "-")) {
                click(game, linker, second, 0);
                assertEquals("Source: " + lever + "_" + channel, game.lastMessage());
            }
            click(game, linker, second, 0);
            assertTrue(data(linker).isEmpty());
        }
    }
}
