// Stand-in for Create's RotationPropagator: passes speed from a kinetic block entity along its shafts, and takes it away again.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {
    /**
     * Create's handleAdded returns early on the client; this one has no side check.
     */
    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity added) {
        propagateNewSource(added);
    }

    // Every neighbour that took its speed from this block loses its source and stops, and so on down the line.
    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity removed) {
        for (Direction face : Direction.values()) {
            if (level.getBlockEntity(pos.relative(face)) instanceof KineticBlockEntity next && next.getSourceFacing() == face.getOpposite()) {
                next.removeSource();
                next.sendData();
                handleRemoved(level, next.getBlockPos(), next);
            }
        }
    }

    // Gives every kinetic neighbour on a shaft face (but the source) this block's output speed; the onSpeedChanged call is where a speed-change mixin hooks in.
    private static void propagateNewSource(KineticBlockEntity current) {
        BlockPos pos = current.getBlockPos();
        BlockState state = current.getBlockState();
        if (!(state.getBlock() instanceof IRotate block)) return;
        for (Direction face : Direction.values()) {
            if (face == current.getSourceFacing() || !block.hasShaftTowards(current.getLevel(), pos, state, face)) continue;
            if (current.getLevel().getBlockEntity(pos.relative(face)) instanceof KineticBlockEntity next
                    && (!next.hasSource() || next.getSourceFacing() == face.getOpposite())) {
                float previous = next.getSpeed();
                next.setSource(pos);
                next.setSpeed(current.propagatedSpeed(face));
                if (next.getSpeed() == previous) continue;
                next.onSpeedChanged(previous);
                next.sendData();
                propagateNewSource(next);
            }
        }
    }
}
