// Stand-in for Sable's companion API, answering as in a plain world: nothing is inside a sub-level (unless a test puts it in one) and eyes are where the entity is.
package dev.ryanhcode.sable.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    /** Stand-in: block positions a test has put into a moving sub-level (empty in a plain world), on both sides. */
    public final Map<BlockPos, SubLevelAccess> subLevels = new ConcurrentHashMap<>();
    /** Stand-in: the linear velocity (blocks per second) a test gives a sub-level; others have none. */
    public final Map<SubLevelAccess, Vector3dc> velocities = new ConcurrentHashMap<>();

    private SableCompanion() {
    }

    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        return subLevels.get(pos);
    }

    public SubLevelAccess getContaining(BlockEntity blockEntity) {
        return subLevels.get(blockEntity.getBlockPos());
    }

    public ClientSubLevelAccess getContainingClient(BlockPos pos) {
        return subLevels.get(pos) instanceof ClientSubLevelAccess client ? client : null;
    }

    public Vec3 getEyePositionInterpolated(Entity entity, float partialTick) {
        return entity.getEyePosition();
    }

    // Velocity of a sub-level at a point, written into dest; a plain world has none.
    public Vector3d getVelocity(Level level, SubLevelAccess subLevel, Vector3dc point, Vector3d dest) {
        Vector3dc velocity = velocities.get(subLevel);
        return velocity == null ? dest.zero() : dest.set(velocity);
    }
}
