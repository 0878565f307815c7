// Stand-in for the Sable Schematic API's place session: places a saved blueprint at an offset, loading block entities through the mappers, then running the events.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlueprintPlaceSession {
    public record PlacedBlocks(List<BlueprintPlacedBlock> blocks) {
    }

    private static int placements;
    private final int placement = ++placements;
    private final ServerLevel level;
    private final CompoundTag globalExtraData;
    private final PlacedBlocks placed = new PlacedBlocks(new ArrayList<>());
    private final Map<BlueprintBlockRef, BlockPos> mapped = new HashMap<>();
    private final Map<UUID, UUID> uuids = new HashMap<>();

    private BlueprintPlaceSession(ServerLevel level, CompoundTag globalExtraData) {
        this.level = level;
        this.globalExtraData = globalExtraData;
    }

    public ServerLevel level() { return level; }
    public CompoundTag globalExtraData() { return globalExtraData; }
    public PlacedBlocks placedBlocks() { return placed; }

    public BlockPos mapBlock(BlueprintBlockRef ref) {
        return mapped.get(ref);
    }

    // The same original always gets the same new UUID in one placement; each placement gets its own.
    public UUID allocateMappedUuid(UUID original) {
        return uuids.computeIfAbsent(original, o -> UUID.nameUUIDFromBytes((placement + ":" + o).getBytes(StandardCharsets.UTF_8)));
    }

    // Places every saved block at offset + local position: states first, then block entities, then the events.
    public static BlueprintPlaceSession place(BlueprintSaveSession blueprint, ServerLevel level, BlockPos offset) {
        BlueprintPlaceSession session = new BlueprintPlaceSession(level, blueprint.globalExtraData().copy());
        for (BlueprintSavedBlock block : blueprint.savedBlocks().blocks()) {
            BlockPos target = offset.offset(block.localPos().getX(), block.localPos().getY(), block.localPos().getZ());
            level.setBlock(target, block.state(), 3);
            session.mapped.put(block.ref(), target);
            session.placed.blocks().add(new BlueprintPlacedBlock(block.ref(), block.state(), target));
        }
        for (BlueprintSavedBlock block : blueprint.savedBlocks().blocks()) {
            if (block.blockEntityTag() == null) continue;
            BlueprintBlockPlaceContext context = new BlueprintBlockPlaceContext(session, level, session.mapped.get(block.ref()));
            SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(block.state().getBlock());
            CompoundTag tag = block.blockEntityTag().copy();
            if (mapper != null) mapper.beforeLoadBlockEntity(context, tag);
            BlockEntity entity = level.getBlockEntity(context.storagePos());
            if (entity == null) continue;
            entity.loadWithComponents(tag, level.registryAccess());
            if (mapper != null) mapper.afterLoadBlockEntity(context, entity, tag);
        }
        for (SableBlueprintEvent event : SableBlueprintEventRegistry.events())
            event.onPlaceAfterBlockEntities(session, session.globalExtraData.getCompound(event.id().toString()));
        return session;
    }
}
