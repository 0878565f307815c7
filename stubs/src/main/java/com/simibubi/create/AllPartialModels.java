// Stand-in for Create's AllPartialModels: the partial block models its renderers draw.
package com.simibubi.create;

import net.createmod.catnip.render.PartialModel;
import net.minecraft.resources.ResourceLocation;

public final class AllPartialModels {
    /**
     * Only this one partial exists here; Create defines many more.
     */
    public static final PartialModel SHAFT_HALF = new PartialModel(ResourceLocation.fromNamespaceAndPath("create", "block/shaft_half"));

    private AllPartialModels() {
    }
}
