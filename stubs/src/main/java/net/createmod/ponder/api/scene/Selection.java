// Stand-in for Ponder's Selection: a set of scene block positions.
package net.createmod.ponder.api.scene;

import java.util.Set;

import net.minecraft.core.BlockPos;

public record Selection(Set<BlockPos> positions) {
}
