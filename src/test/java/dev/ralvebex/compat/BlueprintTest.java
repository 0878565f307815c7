/*
 * Saves panels and a gearbox with the blueprint API and places the copy at COPY, then checks how
 * references inside the copy are remapped. Panel ids, remote links, signal links, wires and stored
 * bindings that point inside the saved set must point at the copies. A reference to a block
 * outside the set is dropped, and the originals are left unchanged. panel() places a panel, ticks
 * once, then reads its block entity and adds one named module.
 */
package dev.ralvebex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlockEntity;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.network.SignalWires;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;

import java.util.List;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.index.PanelModules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class BlueprintTest {
    /**
     * Placement keeps relative offsets, so B's copy lands at COPY plus 3 on x.
     */
    static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(3, 64, 0), COPY = new BlockPos(0, 64, 10);

    private static UltraPanelBlockEntity panel(Game game, BlockPos pos, String name, Module module) {
        game.place(DashPanelsUltra.PANEL.get(), pos);
        game.tick(1);
        var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(pos);
        panel.addModule(name, module);
        return panel;
    }

    /** Job 28: a placed blueprint gets new panel ids, and its remote link, signal link, wire and bindings join the copies. */
    @Test
    void blueprintCarriesLinksWiresAndBindings() {
        try (Game game = new Game()) {
            var level = game.level;
            var a = panel(game, A, "sw", PanelModules.SWITCH.get().create(4, 4));
            var b = panel(game, B, "bulb", PanelModules.INDICATOR_BULB.get().create(4, 4));
            UUID ia = RemoteGraph.id(a), ib = RemoteGraph.id(b);
            // Sets up every kind of reference before saving: a remote link from a to b, a signal
            // link from the switch to the bulb, a wire from the switch to B with a null id and
            // empty names, and a binding row below.
            RemoteGraph.toggle(a, b);
            SignalLinks.get(level).toggle(new SignalLinks.Ref(ia, "sw"), new SignalLinks.Ref(ib, "bulb"));
            SignalWires.get(level).toggle(level, new SignalWires.Edge(new SignalWires.Ref(A, ia, "sw", ""),
                    new SignalWires.Ref(B, null, "", ""), Direction.UP));
            // The binding row stores the target panel's id and module name; placement must rewrite
            // that id to the copy's.
            var row = new CompoundTag();
            row.putUUID("panel", ib);
            row.putString("module", "bulb");
            var rows = new ListTag();
            rows.add(row);
            RemoteData.get(level).bindings(ia, rows);

            // Saves A and B and places them at COPY in one step; the tick follows before the
            // copies' ids are read.
            BlueprintPlaceSession.place(BlueprintSaveSession.save(level, List.of(A, B)), level, COPY);
            game.tick(1);
            var a2 = (UltraPanelBlockEntity) level.getBlockEntity(COPY);
            var b2 = (UltraPanelBlockEntity) level.getBlockEntity(COPY.offset(3, 0, 0));
            UUID ja = RemoteGraph.id(a2), jb = RemoteGraph.id(b2);
            // Copies must get ids distinct from the originals, and the new id must resolve to the
            // copied block entity.
            assertNotEquals(ia, ja);
            assertNotEquals(ib, jb);
            assertSame(b2, RemoteGraph.resolve(level, jb));
            assertTrue(RemoteData.get(level).links.get(ja).contains(jb));
            assertEquals(jb, RemoteData.get(level).bindings(ja).getCompound(0).getUUID("panel"));
            // The copied wire must carry the copied positions and a's new id, while the target
            // end's null id stays null.
            assertTrue(SignalWires.get(level).edges().contains(new SignalWires.Edge(new SignalWires.Ref(COPY, ja, "sw", ""),
                    new SignalWires.Ref(COPY.offset(3, 0, 0), null, "", ""), Direction.UP)));

            // Using the copied switch and ticking twice must light the copied bulb at 15 while the
            // original bulb stays at 0, so the copied link drives only the copies.
            a2.getModule("sw").onUse(level, game.player);
            game.tick(2);
            var bulb = new CompoundTag();
            b2.getModule("bulb").saveData(bulb, level.registryAccess());
            assertEquals(15, bulb.getInt("value"));
            bulb = new CompoundTag();
            b.getModule("bulb").saveData(bulb, level.registryAccess());
            assertEquals(0, bulb.getInt("value"));
        }
    }

    /** Job 28: a copied gearbox is rebound to the copied lever, and its pedal on a panel outside the blueprint is dropped. */
    @Test
    void gearboxReferencesAreRemappedOrDropped() {
        try (Game game = new Game()) {
            var level = game.level;
            var lever = new GearLeverModule(4, 4);
            panel(game, A, "gear", lever);
            // The pedal sits on panel B, which is left out of the saved set below.
            var pedal = (MachineModule) UltraModules.TYPES.get(UltraModules.Kind.PEDAL).get().create(4, 4);
            panel(game, B, "pedal", pedal);
            BlockPos box = game.place(CreateGearbox.BLOCK.get(), A.offset(0, 0, 2));
            var gearbox = (GearboxBlockEntity) level.getBlockEntity(box);
            // Binds both modules; after one tick the gearbox must report this pedal for gas mode.
            gearbox.bindLever(lever);
            gearbox.bindPedal(pedal);
            game.tick(1);
            assertSame(pedal, gearbox.pedal(PedalMode.GAS));

            // Only A and the gearbox are saved, so the lever reference has a copy to remap to
            // while the pedal on B has none.
            BlueprintPlaceSession.place(BlueprintSaveSession.save(level, List.of(A, box)), level, COPY);
            game.tick(1);
            var copy = (GearboxBlockEntity) level.getBlockEntity(COPY.offset(0, 0, 2));
            var copiedLever = ((UltraPanelBlockEntity) level.getBlockEntity(COPY)).getModule("gear");
            // The copied lever has its own id, and the copied gearbox must hold that exact module;
            // the gas pedal is dropped, and the original gearbox still holds the original lever.
            assertNotEquals(lever.id(), ((GearLeverModule) copiedLever).id());
            assertSame(copiedLever, copy.lever());
            assertNull(copy.pedal(PedalMode.GAS));
            assertSame(lever, gearbox.lever());
        }
    }
}
