/*
 * Registers ComputerCraft peripheral capabilities when the capability event fires. Each panel
 * block entity is exposed as an UltraPanelPeripheral. When Create is loaded, the same event also
 * registers the gearbox peripheral through CreateCc.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import dev.ralvebex.DashPanelsUltra;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class CcCompat {
    private CcCompat() {}

    public static void register(IEventBus bus) {
        bus.addListener((RegisterCapabilitiesEvent event) -> {
            event.registerBlockEntity(
                    PeripheralCapability.get(),
                    DashPanelsUltra.PANEL_ENTITY.get(),
                    (panel, side) -> new UltraPanelPeripheral(panel)
            );
            if (ModList.get().isLoaded("create")) CreateCc.register(event);
        });
    }
}
