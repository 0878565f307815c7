/*
 * Keeps a saved set of wire edges from a source to a target. A source is a plain block position or
 * a panel module; a target is a block face or a panel module. Each tick samples each source once
 * and writes module targets only when their value or instance changes. Block targets go into a
 * table of six face strengths per position, which replaces power wholesale; changed positions
 * trigger neighbour updates and per-chunk packets. The static signal reads that table through
 * ACTIVE, which get and acceptPower fill. Edits re-tick and resend a full snapshot to every
 * player.
 */
package dev.ralvebex.network;

import dev.ralvebex.compat.DbsSignalWire;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IMultiOutput;
import moth.boxxed.panels.api.module.io.IOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SignalWires extends SavedData {
    /**
     * Cap on stored edges. toggle throws at it, restoreBlueprint stops, load truncates, snapshot
     * trims, and acceptPower rejects larger row lists.
     */
    private static final int MAX_EDGES = 4096;
    /**
     * A null panel means a plain block at pos. Otherwise pos is passed to RemoteGraph along with
     * the panel, and position falls back to pos when the panel does not resolve.
     */
    public record Ref(BlockPos pos, UUID panel, String module, String channel) {
        public BlockPos position(ServerLevel level) {
            var owner = panel == null ? null : RemoteGraph.resolve(level, panel, pos);
            return owner == null ? pos : owner.getBlockPos();
        }

        public Module resolve(ServerLevel level) {
            var owner = panel == null ? null : RemoteGraph.resolve(level, panel, pos);
            return owner == null ? null : owner.getModules().normalGet(module);
        }
        /**
         * The panel key is written only when present, and load mirrors this with hasUUID.
         */
        public CompoundTag save() {
            var tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            if (panel != null) tag.putUUID("panel", panel);
            tag.putString("module", module);
            tag.putString("channel", channel);
            return tag;
        }

        public static Ref load(CompoundTag tag) {
            return new Ref(BlockPos.of(tag.getLong("pos")), tag.hasUUID("panel") ? tag.getUUID("panel") : null,
                    tag.getString("module"), tag.getString("channel"));
        }
    }

    /**
     * @param source source block.
     * @param target destination block.
     * @param face destination block face.
     */
    public record Edge(Ref source, Ref target, Direction face) {}

    private final Set<Edge> edges = new LinkedHashSet<>();
    /**
     * Holds the last value written to each module target. deliveredModules records which instance
     * received it, so a replaced module under the same Ref is rewritten even when the value is
     * unchanged.
     */
    private final Map<Ref, Integer> delivered = new HashMap<>();
    private final Map<Ref, Module> deliveredModules = new HashMap<>();
    /**
     * Maps a position long to strengths indexed by Direction 3D data value. Both writers build a
     * new map and then assign it, so a published map is never mutated and readers in at() need no
     * lock.
     */
    private volatile Long2ObjectOpenHashMap<int[]> power = new Long2ObjectOpenHashMap<>();
    /**
     * Weak keys keep an unloaded Level from being held here.
     */
    private static final Map<Level, SignalWires> ACTIVE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Becomes true once any non-empty table is published and is reset only by clear. Until then
     * signal returns 0 without a lookup.
     */
    private static volatile boolean ANY_POWER;
    /**
     * While true on a thread, signal returns 0 there; value() sets it around its block sample.
     */
    private static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> false);

    /**
     * Registers the instance in ACTIVE on every call so static signal lookups find it.
     */
    public static SignalWires get(ServerLevel level) {
        var result = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SignalWires::new, SignalWires::load, null),
                "dashpanels_ultra_signal_wires");
        ACTIVE.put(level, result);
        return result;
    }

    public static boolean hasDbs() {
        return ModList.get().isLoaded("drivebysable");
    }

    public static int signal(Level level, BlockPos pos, Direction face) {
        if (!ANY_POWER || RAW.get()) return 0;
        var network = ACTIVE.get(level);
        return network == null ? 0 : network.at(pos, face);
    }

    /**
     * Takes the larger of this position's entry at the opposite face and the entry for face at the
     * neighbour on the opposite side. For face UP, that means own[DOWN] versus the block below's
     * [UP].
     */
    private int at(BlockPos pos, Direction face) {
        var map = power;
        var own = map.get(pos.asLong());
        int direct = own == null ? 0 : own[face.getOpposite().get3DDataValue()];
        var neighbor = map.get(pos.relative(face.getOpposite()).asLong());
        return Math.max(direct, neighbor == null ? 0 : neighbor[face.get3DDataValue()]);
    }

    /**
     * Both paths re-tick and resync immediately. Adding throws IllegalStateException once 4096
     * edges are stored.
     */
    public boolean toggle(ServerLevel level, Edge edge) {
        if (edges.remove(edge)) {
            if (hasDbs()) DbsSignalWire.remove(level, edge);
            setDirty();
            tick(level);
            syncAll(level);
            return false;
        }
        if (edges.size() >= MAX_EDGES) throw new IllegalStateException("Wire limit reached");
        add(level, edge);
        setDirty();
        tick(level);
        syncAll(level);
        return true;
    }

    public List<Edge> edges() {
        return List.copyOf(edges);
    }

    /**
     * Already-present edges are skipped and the cap silently ends the loop. No tick runs here, so
     * new values appear on the next tick.
     */
    public void restoreBlueprint(ServerLevel level, Collection<Edge> copied) {
        boolean changed = false;
        for (var edge : copied) {
            if (edges.size() >= MAX_EDGES) break;
            if (!edges.contains(edge)) {
                add(level, edge);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
            syncAll(level);
        }
    }

    /**
     * The edge is stored even when the DbsSignalWire connection is skipped.
     */
    private void add(ServerLevel level, Edge edge) {
        if (hasDbs() && SableSpace.sameSpace(level, edge.source.position(level), edge.target.position(level)))
            DbsSignalWire.connect(level, edge);
        edges.add(edge);
    }

    /**
     * Matches on the target's currently resolved position, so panel targets are found where their
     * panel is now.
     */
    public void removeFace(ServerLevel level, BlockPos pos, Direction face) {
        var removed = edges.stream().filter(e -> e.target.position(level).equals(pos) && e.face == face).toList();
        for (var edge : removed) {
            edges.remove(edge);
            if (hasDbs()) DbsSignalWire.remove(level, edge);
        }
        if (!removed.isEmpty()) {
            setDirty();
            tick(level);
            syncAll(level);
        }
    }

    /**
     * A block source returns 0 in an unloaded chunk. Otherwise it returns the maximum of the best
     * neighbour signal and the block's own output on all six faces, clamped to 0..15. RAW is
     * removed in finally so an exception cannot leave it set.
     */
    private int value(ServerLevel level, Ref source) {
        if (source.panel != null) {
            var module = source.resolve(level);
            return module == null ? 0 : SignalLinks.signal(module, source.channel);
        }
        if (!level.hasChunkAt(source.pos)) return 0;
        RAW.set(true);
        try {
            var state = level.getBlockState(source.pos);
            int value = level.getBestNeighborSignal(source.pos);
            for (var face : Direction.values())
                value = Math.max(value, state.getSignal(level, source.pos, face));
            return Math.clamp(value, 0, 15);
        } finally {
            RAW.remove();
        }
    }

    public void tick(ServerLevel level) {
        // The check includes power and delivered, so one more tick runs after the last edge goes,
        // which clears old outputs.
        if (edges.isEmpty() && power.isEmpty() && delivered.isEmpty()) return;

        var sources = new HashMap<Ref, Integer>();
        var next = new Long2ObjectOpenHashMap<int[]>();
        var modules = new HashMap<Ref, Integer>();
        for (var edge : edges) {
            // A source feeding many edges is sampled once per tick.
            int value = sources.computeIfAbsent(edge.source, source -> value(level, source));
            // Module targets keep even a 0 value, so they are driven down. Block targets record
            // only positive values in loaded chunks.
            if (edge.target.panel != null && !edge.target.module.isEmpty()) {
                modules.merge(edge.target, value, Math::max);
                continue;
            }

            var targetPos = edge.target.position(level);
            if (value <= 0 || !level.hasChunkAt(targetPos)) continue;
            var target = next.computeIfAbsent(targetPos.asLong(), unused -> new int[6]);
            // Edges into the same face with 3 and 9 leave 9.
            target[edge.face.get3DDataValue()] = Math.max(target[edge.face.get3DDataValue()], value);
        }

        // The union with previous targets makes a target whose edges vanished receive 0 once; the
        // check below then drops it.
        var targets = new HashSet<>(delivered.keySet());
        targets.addAll(modules.keySet());
        for (var target : targets) {
            int value = modules.getOrDefault(target, 0);
            var module = target.resolve(level);
            // An unresolved target is forgotten, so it is written fresh when it resolves again.
            if (module == null) {
                delivered.remove(target);
                deliveredModules.remove(target);
                continue;
            }
            if (!Objects.equals(delivered.get(target), value)
                    || deliveredModules.get(target) != module) {
                if (module instanceof IOutput output) output.setAnalog(value);
                else if (module instanceof IMultiOutput output)
                    output.setValues((name, sink) -> {
                        // An empty channel writes every channel; otherwise only the named one is
                        // written.
                        if (target.channel.isEmpty() || name.equals(target.channel)) sink.setAnalog(value);
                    });
                module.parentBlockEntity.setChanged();
                module.parentBlockEntity.blockChanged();
                delivered.put(target, value);
                deliveredModules.put(target, module);
            }
            if (!modules.containsKey(target)) {
                delivered.remove(target);
                deliveredModules.remove(target);
            }
        }

        var keys = new LongOpenHashSet(power.keySet());
        keys.addAll(next.keySet());
        var changed = new ArrayList<Long>();
        for (long key : keys)
            if (!Arrays.equals(power.get(key), next.get(key))) changed.add(key);

        var old = power;
        // The table is published before neighbour updates so updated blocks read the new values.
        power = next;
        if (!next.isEmpty()) ANY_POWER = true;

        var byChunk = new HashMap<ChunkPos, ListTag>();
        for (long key : changed) {
            var pos = BlockPos.of(key);
            if (level.hasChunkAt(pos)) {
                level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
                for (var face : Direction.values()) {
                    var oldValue = old.get(key);
                    var newValue = power.get(key);
                    // A neighbour is updated only when the value on the face toward it changed.
                    if ((oldValue == null ? 0 : oldValue[face.get3DDataValue()])
                            == (newValue == null ? 0 : newValue[face.get3DDataValue()])) continue;
                    var neighbor = pos.relative(face);
                    if (level.hasChunkAt(neighbor))
                        level.updateNeighborsAt(neighbor, level.getBlockState(neighbor).getBlock());
                }
            }
            var row = new CompoundTag();
            row.putLong("pos", key);
            var values = power.get(key);
            // A removed position is sent as six zeros, which acceptPower treats as removal.
            row.putIntArray("values", values == null ? new int[6] : values);
            byChunk.computeIfAbsent(new ChunkPos(pos), ignored -> new ListTag()).add(row);
        }
        for (var entry : byChunk.entrySet()) {
            var tag = new CompoundTag();
            tag.putString("op", "signal_wire_power");
            tag.putString("dimension", level.dimension().location().toString());
            tag.put("rows", entry.getValue());
            // Rows are grouped by chunk and sent only to players tracking that chunk.
            PacketDistributor.sendToPlayersTrackingChunk(level, entry.getKey(),
                    new UltraMessage(tag));
        }
    }

    /**
     * Builds a full view with endpoints resolved at call time, at most 4096 edges, plus the whole
     * power table.
     */
    public CompoundTag snapshot(ServerLevel level) {
        var tag = new CompoundTag();
        tag.putString("op", "signal_wire_view");
        tag.putString("dimension", level.dimension().location().toString());
        var list = new ListTag();
        for (var edge : edges) {
            var row = new CompoundTag();
            row.putLong("source", edge.source.position(level).asLong());
            row.putString("source_module", edge.source.module);
            row.putString("source_channel", edge.source.channel);
            if (edge.source.panel != null) row.putUUID("source_panel", edge.source.panel);
            row.putLong("target", edge.target.position(level).asLong());
            row.putInt("face", edge.face.get3DDataValue());
            list.add(row);
            if (list.size() >= MAX_EDGES) break;
        }
        tag.put("edges", list);
        var signals = new ListTag();
        for (var entry : power.long2ObjectEntrySet()) {
            var row = new CompoundTag();
            row.putLong("pos", entry.getLongKey());
            row.putIntArray("values", entry.getValue());
            signals.add(row);
        }
        tag.put("signals", signals);
        return tag;
    }

    private void syncAll(ServerLevel level) {
        var tag = snapshot(level);
        for (var player : level.players()) UltraMessage.toPlayer(player, tag);
    }

    /**
     * Rows for another dimension are ignored. A missing instance is created for this level.
     * "replace" starts from empty; otherwise the current table is copied. The whole packet is
     * dropped above the cap, rows not of length 6 are skipped, values are clamped, and an all-zero
     * row removes its position.
     */
    public static void acceptPower(Level level, CompoundTag tag) {
        if (!level.dimension().location().toString().equals(tag.getString("dimension"))) return;
        var network = ACTIVE.computeIfAbsent(level, ignored -> new SignalWires());
        var next = tag.getBoolean("replace") ? new Long2ObjectOpenHashMap<int[]>()
                : new Long2ObjectOpenHashMap<int[]>(network.power);
        var rows = tag.getList("rows", Tag.TAG_COMPOUND);
        if (rows.size() > MAX_EDGES) return;
        for (var raw : rows) {
            var row = (CompoundTag) raw;
            var values = row.getIntArray("values");
            if (values.length != 6) continue;
            boolean active = false;
            for (int i = 0; i < values.length; ++i) {
                values[i] = Math.clamp(values[i], 0, 15);
                active |= values[i] > 0;
            }
            if (active) next.put(row.getLong("pos"), values);
            else next.remove(row.getLong("pos"));
        }
        network.power = next;
        if (!next.isEmpty()) ANY_POWER = true;
    }

    /**
     * Works like the SignalLinks rename. panel.equals(ref.panel) tolerates a block Ref with a null
     * panel.
     */
    public void rename(UUID panel, String oldName, String newName) {
        var updated = new LinkedHashSet<Edge>();
        for (var edge : edges)
            updated.add(new Edge(rename(edge.source, panel, oldName, newName),
                    rename(edge.target, panel, oldName, newName), edge.face));
        edges.clear();
        edges.addAll(updated);
        setDirty();
    }

    private static Ref rename(Ref ref, UUID panel, String oldName, String newName) {
        return panel.equals(ref.panel) && ref.module.equals(oldName)
                ? new Ref(ref.pos, ref.panel, newName, ref.channel)
                : ref;
    }

    /**
     * Resets shared static state. RAW is cleared only on the calling thread.
     */
    public static void clear() {
        ANY_POWER = false;
        ACTIVE.clear();
        RAW.remove();
    }

    /**
     * Only edges are saved; power and delivered are rebuilt by tick.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        for (var edge : edges) {
            var item = new CompoundTag();
            item.put("source", edge.source.save());
            item.put("target", edge.target.save());
            item.putInt("face", edge.face.get3DDataValue());
            list.add(item);
        }
        tag.put("edges", list);
        return tag;
    }

    /**
     * Stops after MAX_EDGES entries, and any further stored edges are dropped.
     */
    private static SignalWires load(CompoundTag tag, HolderLookup.Provider lookup) {
        var network = new SignalWires();
        for (var value : tag.getList("edges", Tag.TAG_COMPOUND)) {
            var item = (CompoundTag) value;
            network.edges.add(new Edge(
                    Ref.load(item.getCompound("source")),
                    Ref.load(item.getCompound("target")),
                    Direction.from3DDataValue(item.getInt("face"))));
            if (network.edges.size() >= MAX_EDGES) break;
        }
        return network;
    }
}
