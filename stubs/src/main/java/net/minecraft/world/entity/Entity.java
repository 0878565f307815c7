// Stand-in for Minecraft's Entity (with NeoForge's persistent data): a thing in a level with a position and a view direction.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean removed;
    private CompoundTag persistentData;

    protected Entity(Level level) { this(level, UUID.randomUUID()); }

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() { return level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public UUID getUUID() { return uuid; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    /**
     * Always 0 here; Minecraft takes the eye height from the entity's size.
     */
    public float getEyeHeight() { return 0; }

    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    /**
     * partialTick is ignored; Minecraft interpolates between the last and the current position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    // Mouse-style turning: degrees are scaled by 0.15, and the pitch stays within +-90.
    public void turn(double yaw, double pitch) {
        setYRot(yRot + (float) yaw * 0.15F);
        setXRot(Mth.clamp(xRot + (float) pitch * 0.15F, -90.0F, 90.0F));
    }

    // yRot 0 looks to +z, 90 to -x; xRot 90 looks down.
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here too, since no earlier rotation is kept to interpolate from.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isAlive() { return !removed; }

    public void discard() { removed = true; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
}
