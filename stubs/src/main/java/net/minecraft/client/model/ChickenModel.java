// Stand-in for Minecraft's ChickenModel: the chicken entity model; drawing it draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * Draws nothing here, while Minecraft's renderToBuffer draws the chicken's parts.
 */
public class ChickenModel<T extends Entity> {
    public boolean young;

    public ChickenModel(ModelPart root) {
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
    }
}
