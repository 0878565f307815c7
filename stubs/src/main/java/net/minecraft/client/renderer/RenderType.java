// Stand-in for Minecraft's RenderType: a named render layer; equal factory calls give the same instance.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    /**
     * Only a name is kept, while Minecraft's render types also carry vertex format, draw mode and
     * render state.
     */
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    static RenderType named(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType solid() {
        return named("solid");
    }

    public static RenderType cutout() {
        return named("cutout");
    }

    public static RenderType cutoutMipped() {
        return named("cutout_mipped");
    }

    public static RenderType translucent() {
        return named("translucent");
    }

    public static RenderType lines() {
        return named("lines");
    }

    public static RenderType debugFilledBox() {
        return named("debug_filled_box");
    }

    public static RenderType textBackground() {
        return named("text_background");
    }

    public static RenderType text(ResourceLocation texture) {
        return named("text[" + texture + "]");
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return named("entity_cutout_no_cull[" + texture + "]");
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return named("entity_translucent[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
