// Stand-in for Minecraft's LevelChunk: a view of one loaded chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    public Level getLevel() { return level; }

    // Block entities exist from setBlock on, so no creation type creates one here.
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        return new ChunkPos(pos).equals(this.pos) ? level.getBlockEntity(pos) : null;
    }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
