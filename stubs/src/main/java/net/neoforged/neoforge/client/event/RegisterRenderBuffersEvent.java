// Stand-in for NeoForge's RegisterRenderBuffersEvent: mod-bus event collecting render types that get a fixed buffer.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;

public class RegisterRenderBuffersEvent extends Event {
    private final List<RenderType> renderTypes = new ArrayList<>();

    public void registerRenderBuffer(RenderType renderType) {
        renderTypes.add(renderType);
    }

    /** The render types registered so far (the host reads them). */
    public List<RenderType> getRenderTypes() {
        return renderTypes;
    }
}
