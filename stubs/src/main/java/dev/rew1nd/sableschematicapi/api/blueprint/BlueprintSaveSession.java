// Stand-in for the Sable Schematic API's save session: saves level blocks into blueprint blocks, running the mappers, then the events.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlueprintSaveSession {
    public record SavedBlocks(List<BlueprintSavedBlock> blocks) {
    }

    private final ServerLevel level;
    private final SavedBlocks saved = new SavedBlocks(new ArrayList<>());
    // Each event's data by its id, as written by onSaveAfterBlocks.
    private final CompoundTag globalExtraData = new CompoundTag();

    private BlueprintSaveSession(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() { return level; }
    public SavedBlocks savedBlocks() { return saved; }
    public CompoundTag globalExtraData() { return globalExtraData; }

    // Saves the given positions as sub-level 0, local to their lowest corner.
    public static BlueprintSaveSession save(ServerLevel level, Collection<BlockPos> positions) {
        BlueprintSaveSession session = new BlueprintSaveSession(level);
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
        for (BlockPos pos : positions) { x = Math.min(x, pos.getX()); y = Math.min(y, pos.getY()); z = Math.min(z, pos.getZ()); }
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            BlockEntity entity = level.getBlockEntity(pos);
            CompoundTag tag = null;
            if (entity != null) {
                BlueprintBlockSaveContext context = new BlueprintBlockSaveContext(session, pos, entity);
                SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(state.getBlock());
                tag = context.saveDefaultBlockEntityTag();
                if (mapper != null) tag = mapper.save(context, tag);
            }
            session.saved.blocks().add(new BlueprintSavedBlock(0, pos.offset(-x, -y, -z), pos, state, entity, tag));
        }
        for (SableBlueprintEvent event : SableBlueprintEventRegistry.events()) {
            CompoundTag data = new CompoundTag();
            event.onSaveAfterBlocks(session, data);
            session.globalExtraData.put(event.id().toString(), data);
        }
        return session;
    }
}
