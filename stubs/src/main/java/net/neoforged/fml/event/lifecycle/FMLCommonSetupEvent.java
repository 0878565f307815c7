// Stand-in for FML's FMLCommonSetupEvent: common setup on the mod bus, after the registries are filled.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
