/*
 * Tests the bridge between this mod's panels and two wiring libraries. A steering wheel and a
 * switch on the panel's north face are placed by looking at them. A signal wire drawn from the
 * switch to the gearbox must appear as a cable connection, and a later wire use on the same target
 * removes it. After the switch is toggled, one tick must publish its value to the wire source and
 * to the cable channels.
 */
package dev.ralvebex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import edn.lakeopossmc.drivebysable.cable.CableNetworkManager;
import edn.lakeopossmc.drivebysable.compat.dashpanels.DashPanelCableBridge;
import edn.lakeopossmc.drivebysable.compat.dashpanels.DashPanelModuleGeometry;
import edn.stratodonut.drivebywire.compat.dashpanels.DashpanelsWireSource;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CableTest {
    /**
     * P holds the panel and T the gearbox two blocks east; SWITCH is the centre of P's north face
     * at z = 0.
     */
    static final BlockPos P = new BlockPos(0, 64, 0), T = new BlockPos(2, 64, 0);
    static final Vec3 SWITCH = new Vec3(0.5, 64.5, 0);

    private static void put(Game game, ItemStack stack, Direction face, Vec3 target) {
        // Every placement targets the panel at P with the given face and hit point.
        game.useLooking(stack, P, face, target);
    }

    /** Job 29: a signal wire mirrors as a Drive By Sable cable, panels publish to both mods each tick, and the bridge picks and outlines Ultra modules. */
    @Test
    void signalWiresMirrorAsCablesAndPanelsPublish() {
        try (Game game = new Game()) {
            var level = game.level;
            game.place(DashPanelsUltra.PANEL.get(), P);
            game.place(CreateGearbox.BLOCK.get(), T);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) level.getBlockEntity(P);
            put(game, new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get()), Direction.UP, new Vec3(0.5, 65, 0.5));
            put(game, new ItemStack(PanelItems.SWITCH.get()), Direction.NORTH, SWITCH);
            // The switch is found by the face it sits on and the wheel by its type, since the test
            // does not set their names.
            Module sw = panel.getModules().values().stream().filter(m -> panel.face(m) == Direction.NORTH).findFirst().orElseThrow();
            String wheel = panel.getModules().values().stream().filter(SteeringWheelModule.class::isInstance).findFirst().orElseThrow().getName();

            // With the aim left by the last placement, the bridge must pick the switch by name.
            assertEquals(sw.getName(), DashPanelCableBridge.pickModule(level, P, game.player));
            AABB box = DashPanelModuleGeometry.boxFor(panel, sw, P).box();
            // The switch's box must sit on the north face: it starts above y = 64.2 and comes
            // within 0.1 of z = 0.
            assertTrue(box.minY > 64.2 && box.minZ < 0.1, box.toString());

            ItemStack wire = new ItemStack(DashPanelsUltra.SIGNAL_WIRE.get());
            game.use(wire, P, Direction.NORTH, SWITCH);
            game.use(wire, T, Direction.UP, new Vec3(2.5, 65, 0.5));
            // The expected connection runs from P to T's up face, naming the switch as source with
            // an empty second name.
            var cable = new CableNetworkManager.Connection(P, T, Direction.UP, sw.getName(), "");
            assertTrue(CableNetworkManager.connections(level).contains(cable), CableNetworkManager.connections(level).toString());

            // An empty-hand use toggles the switch; after one tick, 15 must be published to both
            // the wire source and the cable channels, and the wheel must list its left source.
            game.use(ItemStack.EMPTY, P, Direction.NORTH, SWITCH);
            game.tick(1);
            assertEquals(15, DashpanelsWireSource.PUBLISHED.get(level).get(P).get(sw.getName()));
            var channels = DashPanelCableBridge.channels(level, P);
            assertEquals(15, channels.values().get(sw.getName()));
            assertTrue(channels.sources().get(wheel).contains(wheel + ":left"), channels.sources().toString());

            // A second wire use on the same target end removes the link, so no cable connections
            // remain.
            game.use(wire, T, Direction.UP, new Vec3(2.5, 65, 0.5));
            assertTrue(CableNetworkManager.connections(level).isEmpty());
        }
    }
}
