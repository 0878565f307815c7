// Stand-in for the mod loader's Mixin platform agent: tells Mixin this is the client side.
package net.neoforged.fml.loading;

import java.util.Collection;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.util.Constants;

public class ClientSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override public void init() {}
    @Override public String getSideName() { return Constants.SIDE_CLIENT; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return null; }
}
