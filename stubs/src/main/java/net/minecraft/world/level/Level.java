// Stand-in for Minecraft's Level: an in-memory world of block states, block entities with tickers, players and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    // Item stacks that would have spawned as item entities (block drops, Containers.dropContents, Player.drop).
    public final List<ItemStack> drops = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Always RegistryAccess.EMPTY here, where a Minecraft level gives the world's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public MinecraftServer getServer() { return null; }

    public abstract List<? extends Player> players();

    public long getGameTime() { return gameTime; }

    // One tick: the game time advances, then every block entity ticker runs (in the order they were added).
    public void tick() {
        gameTime++;
        for (Map.Entry<BlockPos, Runnable> entry : List.copyOf(tickers.entrySet()))
            if (tickers.get(entry.getKey()) == entry.getValue()) entry.getValue().run();
    }

    /**
     * Every position counts as loaded here.
     */
    @Override public boolean hasChunkAt(BlockPos pos) { return true; }

    @Override public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    // Flags as in the game: 1 updates the neighbours, 2 sends the change to clients.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // No build-height check and no shape updates to neighbours here, which Minecraft makes
        // unless flag 16 is set.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        if (!isClientSide) old.onRemove(this, pos, state, false);
        else if (!old.is(state.getBlock())) removeBlockEntity(pos);
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity == null || !entity.getType().isValid(state)) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (entity != null) setBlockEntity(entity);
            } else {
                entity.setBlockState(state);
                updateTicker(entity, entity.getType());
            }
        }
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & 1) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }

    // Without loot tables, a dropping block drops its own item.
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) drop(new ItemStack(state.getBlock()));
        // Air always replaces the block, where Minecraft puts in the block of any fluid it held.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void drop(ItemStack stack) {
        if (!stack.isEmpty()) drops.add(stack);
    }

    // Adds (or replaces) a block entity: it joins the level, loads, and gets the ticker its block gives.
    public void setBlockEntity(BlockEntity entity) {
        // The state at the position is not checked here, where Minecraft refuses a block entity if
        // that state has none.
        BlockPos pos = entity.getBlockPos();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.clearRemoved();
        updateTicker(entity, entity.getType());
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        tickers.remove(pos);
        if (entity != null) entity.setRemoved();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateTicker(BlockEntity entity, BlockEntityType<T> type) {
        BlockPos pos = entity.getBlockPos();
        BlockEntityTicker<T> ticker = entity.getBlockState().getTicker(this, type);
        if (ticker == null) { tickers.remove(pos); return; }
        tickers.put(pos, () -> {
            if (entity.isRemoved()) tickers.remove(pos);
            else ticker.tick(this, pos, entity.getBlockState(), (T) entity);
        });
    }

    // The server sends the new state and block entity to clients here (see ServerLevel.mirror).
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told in Direction.values() order; Minecraft goes west, east, down, up,
        // north, south.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    // The signal that the block at pos gives towards its neighbour on the opposite side of direction.
    public int getSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getSignal(this, pos, direction); }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        // Only getSignal counts here, so a solid block powered by its own neighbours passes
        // nothing on, where Minecraft adds the direct signal such a block carries.
        for (Direction direction : Direction.values()) best = Math.max(best, getSignal(pos.relative(direction), direction));
        return best;
    }

    // Sounds are not played.
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
}
