// Stand-in for Flywheel's PartialModel, as Create's renderers name it: a model known by its location.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public record PartialModel(ResourceLocation modelLocation) {
}
