/*
 * Converts positions and directions between a block's local frame inside a Sable sub-level and
 * world space; outside a sub-level every value passes through unchanged. On a client level,
 * localEye and localDirection use a client sub-level's render pose so they follow the drawn
 * position; otherwise they use the logical pose. near compares a panel's world center with the
 * player's eye against an enlarged reach.
 */
package dev.ralvebex.network;

import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class SableSpace {
	private SableSpace() {
	}

	/**
	 * local only chooses the sub-level; the given point is what gets transformed.
	 */
	public static Vec3 worldPoint(final Level level, final BlockPos local, final Vec3 point) {
		final var subLevel = SableCompanion.INSTANCE.getContaining(level, local);
		return subLevel == null ? point : subLevel.logicalPose().transformPosition(point);
	}

	public static boolean sameSpace(final Level level, final BlockPos first, final BlockPos second) {
		// Two positions outside any sub-level compare null to null and count as the same space.
		return SableCompanion.INSTANCE.getContaining(level, first) == SableCompanion.INSTANCE.getContaining(level, second);
	}

	public static Vec3 worldCenter(final BlockEntity panel) {
		final var local = Vec3.atCenterOf(panel.getBlockPos());
		final var subLevel = SableCompanion.INSTANCE.getContaining(panel);
		return subLevel == null ? local : subLevel.logicalPose().transformPosition(local);
	}

	public static Vec3 localEye(final BlockEntity panel, final Player player) {
		final var world = SableCompanion.INSTANCE.getEyePositionInterpolated(player, 1.0F);
		final var subLevel = SableCompanion.INSTANCE.getContaining(panel);
		final var pose = subLevel instanceof ClientSubLevelAccess client && panel.getLevel().isClientSide()
			? client.renderPose()
			: subLevel == null ? null : subLevel.logicalPose();
		// Inverse transform takes the world-space eye into the panel's local frame.
		return pose == null ? world : pose.transformPositionInverse(world);
	}

	public static Vec3 localDirection(final BlockEntity panel, final Player player) {
		final var subLevel = SableCompanion.INSTANCE.getContaining(panel);
		final var direction = player.getViewVector(1.0F);
		final var pose = subLevel instanceof ClientSubLevelAccess client && panel.getLevel().isClientSide()
			? client.renderPose()
			: subLevel == null ? null : subLevel.logicalPose();
		// A normal transform rotates the view direction without translating it.
		return pose == null ? direction : pose.transformNormalInverse(direction);
	}

	public static boolean near(final BlockEntity panel, final Player player) {
		if (panel.getLevel() != player.level()) {
			return false;
		}

		// both the panel center and the eye are compared in world space
		final var panelPos = worldCenter(panel);
		final var eye = SableCompanion.INSTANCE.getEyePositionInterpolated(player, 1.0F);
		// Adds two blocks of slack to the reach and compares squared distances; a reach of 4.5
		// gives 6.5, so the limit is 42.25.
		final var range = player.blockInteractionRange() + 2.0;
		return panelPos.distanceToSqr(eye) <= range * range;
	}
}
