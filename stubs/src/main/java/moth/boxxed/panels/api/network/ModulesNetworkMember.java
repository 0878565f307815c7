// Stand-in for Dash Panels' ModulesNetworkMember: a block entity that joins touching members into one modules network.
package moth.boxxed.panels.api.network;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.util.BaseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ModulesNetworkMember extends BaseBlockEntity {
    /** Id of the network this member belongs to, or null before one is made. */
    public UUID network;
    public boolean chunkUnloaded;

    public ModulesNetworkMember(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The member's own modules; members without modules give an empty map. */
    public ModuleMap getModules() { return new ModuleMap(); }

    /**
     * The network of this member's connected group, made (by walking the touching members) when
     * this member has none yet. Null without a level.
     */
    public ModulesNetwork getOrCreate() {
        if (level == null) return null;
        Map<UUID, ModulesNetwork> networks = ModulesNetworkManager.ALL.computeIfAbsent(level, k -> new HashMap<>());
        ModulesNetwork existing = network == null ? null : networks.get(network);
        if (existing != null) return existing;
        ModulesNetwork made = new ModulesNetwork();
        made.id = network == null ? UUID.randomUUID() : network;
        ArrayDeque<ModulesNetworkMember> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            ModulesNetworkMember member = queue.remove();
            if (member.isRemoved() || made.hasMember(member)) continue;
            made.addMember(member);
            queue.addAll(ModulesNetworkManager.getNeighbors(member));
        }
        for (ModulesNetworkMember member : made.members) {
            if (member.network != null && !member.network.equals(made.id)) networks.remove(member.network);
            member.network = made.id;
        }
        networks.put(made.id, made);
        for (ModulesNetworkMember member : made.members) member.networkUpdate(made);
        return made;
    }

    /** The network changed: recompile its modules and resync. */
    public void networkUpdate(ModulesNetwork network) {
        network.compileModules();
        blockChanged();
    }

    /** Marks the data changed and sends it to clients. */
    public void blockChanged() {
        setChanged();
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        if (!level.isClientSide) getOrCreate();
    }

    /** Leaves the network: the rest of the group makes a new one when next asked. */
    public void remove() {
        if (level == null || network == null) return;
        Map<UUID, ModulesNetwork> networks = ModulesNetworkManager.ALL.get(level);
        ModulesNetwork old = networks == null ? null : networks.remove(network);
        if (old != null) for (ModulesNetworkMember member : old.members) if (member != this) member.network = null;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        remove();
    }

    @Override
    public void onChunkUnloaded() {
        chunkUnloaded = true;
        super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (network != null) tag.putUUID("network", network);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        network = tag.hasUUID("network") ? tag.getUUID("network") : null;
    }
}
