// Stand-in for Create's KineticBlockEntity: holds a rotation speed and the position of its source, and passes speed on through RotationPropagator.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntity extends SyncedBlockEntity {
    protected float speed;
    protected BlockPos source;

    protected KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Does nothing here, whereas Create's tick runs effects and network checks.
     */
    public void tick() {
    }

    public float getSpeed() {
        return speed;
    }

    public boolean hasSource() {
        return source != null;
    }

    // The neighbour face towards the source, or null when the source is not adjacent.
    public Direction getSourceFacing() {
        if (source != null) for (Direction face : Direction.values()) if (worldPosition.relative(face).equals(source)) return face;
        return null;
    }

    // The kinetic source of this block: a test names the input position, then sets the speed.
    public void setSource(BlockPos source) {
        // Only the position is stored. Create's setSource also takes the source's network, and
        // drops the source when no kinetic block entity is there.
        this.source = source;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void onSpeedChanged(float previousSpeed) {
        setChanged();
    }

    // Drops the source and stops: the call to onSpeedChanged is where a speed-change mixin hooks in.
    public void removeSource() {
        float previous = speed;
        source = null;
        speed = 0;
        onSpeedChanged(previous);
    }

    // The speed this block passes on through a face; transmissions scale it.
    public float propagatedSpeed(Direction face) {
        return speed;
    }

    public void attachKinetics() {
        if (level != null) RotationPropagator.handleAdded(level, worldPosition, this);
    }

    public void detachKinetics() {
        if (level != null) RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        if (source != null) tag.putLong("Source", source.asLong());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
    }
}
