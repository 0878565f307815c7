package dev.ralvebex.client;

import net.minecraft.client.renderer.MultiBufferSource;

/** Holds the buffer source that is active while a module renders. */
public final class ModuleRenderContext {
    private static MultiBufferSource active;

    private ModuleRenderContext() {
    }

    public static MultiBufferSource current() {
        return active;
    }

    /**
     * Returns the previous source so a caller can restore it in a finally block, which keeps
     * nested renders correct.
     */
    public static MultiBufferSource set(MultiBufferSource source) {
        MultiBufferSource old = active;
        active = source;
        return old;
    }
}
