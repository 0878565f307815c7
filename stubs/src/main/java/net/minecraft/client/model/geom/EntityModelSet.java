// Stand-in for Minecraft's EntityModelSet: bakes entity model layers into (empty) model parts.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        // Ignores the layer, while Minecraft bakes that layer's geometry.
        return new ModelPart();
    }
}
