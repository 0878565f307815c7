// Stand-in for Sable's companion API, answering as in a plain world: nothing is inside a sub-level and eyes are where the entity is.
package dev.ryanhcode.sable.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private SableCompanion() {
    }

    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        return null;
    }

    public SubLevelAccess getContaining(BlockEntity blockEntity) {
        return null;
    }

    public ClientSubLevelAccess getContainingClient(BlockPos pos) {
        return null;
    }

    public Vec3 getEyePositionInterpolated(Entity entity, float partialTick) {
        return entity.getEyePosition();
    }

    // Velocity of a sub-level at a point, written into dest; a plain world has none.
    public Vector3d getVelocity(Level level, SubLevelAccess subLevel, Vector3dc point, Vector3d dest) {
        return dest.zero();
    }
}
