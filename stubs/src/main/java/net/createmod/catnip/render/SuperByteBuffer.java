// Stand-in for Catnip's SuperByteBuffer: a model buffer with its own transform and light; rendering into a consumer draws one vertex.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SuperByteBuffer {
    public final PartialModel model;
    public final Matrix4f transform = new Matrix4f();
    public int light;

    SuperByteBuffer(PartialModel model) {
        this.model = model;
    }

    // Rotates about the block centre by the given radians around the axis.
    public SuperByteBuffer rotateCentered(float radians, Direction.Axis axis) {
        transform.translate(.5f, .5f, .5f)
                .rotate(radians, axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0, axis == Direction.Axis.Z ? 1 : 0)
                .translate(-.5f, -.5f, -.5f);
        return this;
    }

    /**
     * The light is only stored here and never reaches a drawn vertex; Catnip's buffer applies it
     * to every vertex it renders.
     */
    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    // Draws the model's origin corner only, moved by this buffer's transform and the pose (so a turn shows).
    public void renderInto(PoseStack pose, VertexConsumer consumer) {
        Vector3f corner = transform.transformPosition(new Vector3f());
        consumer.addVertex(pose.last(), corner.x, corner.y, corner.z);
    }
}
