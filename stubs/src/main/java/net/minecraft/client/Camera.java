// Stand-in for Minecraft's Camera: placed at the camera entity's eye each frame, with its view angles.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;

    /**
     * First-person only; Minecraft's setup also handles detached third-person views.
     */
    public void setup(Entity entity, float partialTick) {
        position = entity.getEyePosition(partialTick);
        xRot = entity.getXRot();
        yRot = entity.getYRot();
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
