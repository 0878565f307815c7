// Stand-in for Minecraft's ClientLevel: the client's copy of a level (isClientSide), fed by the server's block updates.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
    private final List<LocalPlayer> players = new ArrayList<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<LocalPlayer> players() {
        return players;
    }

    @Override
    public void setBlockEntity(BlockEntity entity) {
        super.setBlockEntity(entity);
        blockEntities.put(entity.getBlockPos(), entity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        super.removeBlockEntity(pos);
        blockEntities.remove(pos);
    }

    /** The block entities the level renderer draws. */
    public Iterable<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }
}
