// Stand-in for FML's FMLClientSetupEvent: client setup on the mod bus, after common setup.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
