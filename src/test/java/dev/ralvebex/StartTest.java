/*
 * Starts a Game and checks the common registrations by id in the mod's namespace: the panel block,
 * each listed item, a module type for every UltraModules.Kind plus the gear lever, and the control
 * payload channel. It then places a panel and a gearbox and checks the panel's block entity class
 * and the ComputerCraft peripherals found on the top side of both blocks.
 */
package dev.ralvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import dev.ralvebex.compat.cc.UltraPanelPeripheral;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class StartTest {
    /**
     * Builds an id in the mod's namespace, so the checks below name only paths.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(DashPanelsUltra.MOD_ID, path);
    }

    /** Job 1: the start registers the panel, the items, the module kinds, the payload and the CC peripheral. */
    @Test
    void modStartRegistersEverything() {
        try (Game game = new Game()) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id("ultra_panel")));
            for (String item : new String[]{"ultra_panel", "signal_wire", "speaker", "tutorial_book", "remote_wire", "module_linker", "gear_lever", "gearbox", "disk_maze"})
                assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
            for (UltraModules.Kind kind : UltraModules.Kind.values())
                assertTrue(ModulesRegistry.MODULE_REGISTRY.containsKey(id(kind.id)), kind.id);
            assertTrue(ModulesRegistry.MODULE_REGISTRY.containsKey(id("gear_lever")));
            assertTrue(NetworkRegistry.channels().contains(id("control")));

            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            game.tick(2);
            assertInstanceOf(UltraPanelBlockEntity.class, game.level.getBlockEntity(pos));
            assertInstanceOf(UltraPanelPeripheral.class, PeripheralCapability.get().getCapability(game.level, pos, Direction.UP));
            // The gearbox is placed inside the lookup and checked with no tick; ultra_gearbox is
            // the type name its peripheral reports.
            assertEquals("ultra_gearbox", PeripheralCapability.get().getCapability(game.level,
                    game.place(CreateGearbox.BLOCK.get(), new BlockPos(3, 64, 0)), Direction.UP).getType());
        }
    }
}
