/*
 * Carries dash panels, their module data and their network links through blueprint save and
 * placement. PanelMapper rewrites each panel's block entity tag while it loads and drops
 * references to panels outside the blueprint. NetworkEvent saves the shared remote, wire, signal
 * and cable state whose both ends lie inside the blueprint. After all block entities are placed,
 * it rebuilds that state under the session's mapped UUIDs. ModuleCost charges one item per
 * installed module when tags are loaded. The saved identity list is written by the event and read
 * back by the mapper during placement, so both use the same id key.
 */
package dev.ralvebex.compat;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.network.SignalWires;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlacedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSavedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostContext;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostRule;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBuildBlockPayload;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostLine;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostQuote;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostSeverity;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostTiming;
import dev.rew1nd.sableschematicapi.survival.BlueprintBlockCostRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PhotomancyCompat {
    /**
     * Serves as the id of both the cost rule and the event. Its string form is the key under which
     * eventData reads the session's global extra data.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "panels");
    private static final String DATA = ID.toString();
    /**
     * Tag keys whose UUID values count as identities: collect gathers them, and remap rewrites
     * them at the top level and inside each module entry.
     */
    private static final Set<String> IDENTITIES = Set.of(
        "ultra_endpoint",
        "machine_id",
        "ultra_gear_id");

    private PhotomancyCompat() {}

    /**
     * Registers a fresh PanelMapper for the main panel block, for each PanelType block, and for
     * the gearbox block if the registry has one. The cost rule is registered for the main panel
     * and each PanelType block but not for the gearbox.
     */
    public static void init() {
        SableBlueprintMapperRegistry.register(DashPanelsUltra.PANEL.get(), new PanelMapper());
        for (var type : PanelType.values()) {
            SableBlueprintMapperRegistry.register(type.block, new PanelMapper());
            BlueprintBlockCostRules.register(type.block, new ModuleCost());
        }
        BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath(
            "dashpanels_ultra", "gearbox"))
            .ifPresent(block -> SableBlueprintMapperRegistry.register(block, new PanelMapper()));
        SableBlueprintEventRegistry.register(new NetworkEvent());
        BlueprintBlockCostRules.register(DashPanelsUltra.PANEL.get(), new ModuleCost());
    }

    /**
     * Reads the panel data stored in the session's global extra data. An absent entry gives an
     * empty compound, so identities then returns an empty set.
     */
    private static CompoundTag eventData(BlueprintPlaceSession session) {
        return session.globalExtraData().getCompound(DATA);
    }

    /**
     * Rebuilds the identity set written by onSaveAfterBlocks from the "identities" list of {id:
     * UUID} compounds. Entries without a UUID "id" are skipped.
     */
    private static Set<UUID> identities(CompoundTag data) {
        var result = new HashSet<UUID>();
        for (var value : data.getList("identities", Tag.TAG_COMPOUND)) {
            var tag = (CompoundTag) value;
            if (tag.hasUUID("id")) result.add(tag.getUUID("id"));
        }
        return result;
    }

    /**
     * Walks compounds and lists depth first. For a key in IDENTITIES that holds a UUID, it adds
     * the value and does not descend further. Any other key, including an identity key without a
     * UUID, is descended into. Scalar tags are ignored.
     */
    private static void collect(Tag value, Set<UUID> ids) {
        if (value instanceof CompoundTag tag) {
            for (var key : tag.getAllKeys()) {
                if (IDENTITIES.contains(key) && tag.hasUUID(key)) ids.add(tag.getUUID(key));
                else collect(tag.get(key), ids);
            }
        } else if (value instanceof ListTag list) {
            for (var child : list) collect(child, ids);
        }
    }

    /**
     * Replaces the UUID under key only when it is one of the known identities. UUIDs outside ids,
     * such as panels that are not in the blueprint, stay as they are.
     */
    private static void remapField(CompoundTag tag, String key, BlueprintPlaceSession session, Set<UUID> ids) {
        if (tag.hasUUID(key) && ids.contains(tag.getUUID(key)))
            tag.putUUID(key, session.allocateMappedUuid(tag.getUUID(key)));
    }

    /**
     * A list is taken as binding rows whose "panel" field is remapped. A compound gets its
     * identity keys, lever and pedal references, each module's identity keys, each pedal entry's
     * "id" and "panel", and the "panel" inside "source" and "target" remapped. Any other tag type
     * is left alone.
     */
    private static void remap(Tag value, BlueprintPlaceSession session, Set<UUID> ids) {
        if (value instanceof ListTag rows) {
            for (var row : rows) if (row instanceof CompoundTag binding) remapField(binding, "panel", session, ids);
            return;
        }
        if (!(value instanceof CompoundTag tag)) return;
        for (var key : IDENTITIES) remapField(tag, key, session, ids);
        for (var key : List.of(
            "lever_panel",
            "lever_id",
            "signal_lever_panel",
            "pedal_panel",
            "pedal_id"
        ))
            remapField(tag, key, session, ids);
        for (var module : tag.getList("modules", Tag.TAG_COMPOUND)) {
            var compound = (CompoundTag) module;
            for (var key : IDENTITIES) remapField(compound, key, session, ids);
        }
        for (var entry : tag.getList("pedals", Tag.TAG_COMPOUND)) {
            var pedal = (CompoundTag) entry;
            remapField(pedal, "id", session, ids);
            remapField(pedal, "panel", session, ids);
        }
        for (var key : List.of("source", "target")) if (tag.contains(key, Tag.TAG_COMPOUND))
            remapField(tag.getCompound(key), "panel", session, ids);
    }

    /**
     * Block mapper for panel and gearbox blocks. Saving keeps the default block entity tag, and
     * loading rewrites that tag so it refers only to blueprint panels under their new UUIDs.
     */
    private static final class PanelMapper implements SableBlueprintBlockMapper {
        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Copies the tag so that later edits to the saved data cannot change the tag held by
            // the save context.
            return context.saveDefaultBlockEntityTag().copy();
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // Known ids come from the whole blueprint plus every identity in this tag, so a
            // panel's references to its own ids always survive the filtering below.
            var ids = identities(eventData(context.session()));
            collect(tag, ids);
            // Drop references to panels that are not part of the blueprint.
            for (var key : List.of(
                "lever_panel",
                "pedal_panel",
                "signal_lever_panel"
            )) {
                // A removed lever panel reference also removes its lever_id, and a removed pedal
                // panel reference also removes its pedal_id, so no id is left without its panel.
                if (tag.hasUUID(key) && !ids.contains(tag.getUUID(key))) {
                    tag.remove(key);
                    if (key.equals("lever_panel")) {
                        tag.remove("lever_id");
                    }
                    if (key.equals("pedal_panel")) {
                        tag.remove("pedal_id");
                    }
                }
            }
            // Keep only pedal entries whose panel is part of the blueprint.
            var pedals = tag.getList("pedals", Tag.TAG_COMPOUND);
            // Each pedal entry must name a panel UUID that is among the known ids. Entries without
            // a "panel" UUID are dropped as well.
            pedals.removeIf(v -> !((CompoundTag) v).hasUUID("panel")
                || !ids.contains(((CompoundTag) v).getUUID("panel")));
            // Filtering happens before remapping because ids holds the original UUIDs, which
            // remapField can no longer match once they are rewritten.
            remap(tag, context.session(), ids);
            tag.remove("network");
            // A panel already at the storage position is removed from RemoteGraph before its data
            // is replaced. afterLoadBlockEntity registers it again under the loaded identity.
            var existing = context.level().getBlockEntity(context.storagePos());
            if (existing instanceof AbstractPanelBlockEntity panel)
                RemoteGraph.unregister(panel);
            for (var module : tag.getList("modules", Tag.TAG_COMPOUND)) {
                var data = (CompoundTag) module;
                // Placed pedals start without an active signal.
                if (data.getString("type").equals("dashpanels_ultra:pedal"))
                    data.putInt("signal", 0);
            }
        }

        /**
         * Registers the loaded panel in RemoteGraph and marks it changed so the new state is saved
         * and sent out. Block entities that are not panels are ignored.
         */
        @Override
        public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag tag) {
            if (blockEntity instanceof AbstractPanelBlockEntity panel) {
                RemoteGraph.register(panel);
                panel.setChanged();
                panel.blockChanged();
            }
        }
    }

    /**
     * Cost rule that places panels at the default cost and then quotes the installed modules when
     * the block entity tag is loaded.
     */
    private static final class ModuleCost implements BlueprintBlockCostRule {
        @Override public ResourceLocation id() { return ID; }
        @Override
        public CostQuote quotePlacement(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context) {
            return BlueprintBlockCostRules.quoteDefaultPlacement(payload, context);
        }
        @Override
        public CostQuote quoteNbtLoad(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context) {
            // Without an effective tag, nothing is charged beyond an empty quote at commit time.
            var tag = payload.effectiveBlockEntityTag();
            if (tag == null) return CostQuote.empty(CostTiming.COMMIT);
            var lines = new ArrayList<CostLine>();
            // Each module entry whose "type" parses to a registered module type with an associated
            // item adds a line for one of that item. For example, two entries of the same type add
            // two lines before compact() is applied. Types that are unparsable, unknown or have no
            // item add nothing.
            for (var value : tag.getList("modules", Tag.TAG_COMPOUND)) {
                var id = ResourceLocation.tryParse(((CompoundTag) value).getString("type"));
                ModuleType<?> type = id == null ? null : ModulesRegistry.MODULE_REGISTRY.get(id);
                if (type != null && type.associatedItem != null) {
                    var stack = new ItemStack(type.associatedItem);
                    lines.add(new CostLine(ID, stack, stack.getHoverName()));
                }
            }
            return new CostQuote(lines, CostTiming.COMMIT, CostSeverity.NORMAL).compact();
        }
    }

    /**
     * Blueprint event that holds the panel network data shared between panels, which per-block
     * tags do not carry.
     */
    private static final class NetworkEvent implements SableBlueprintEvent {
        @Override public ResourceLocation id() { return ID; }

        @Override
        public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
            // Panels are keyed by their RemoteGraph id. Every later section keeps only links whose
            // panels are both present in this map.
            var panels = new HashMap<UUID, BlueprintSavedBlock>();
            var ids = new HashSet<UUID>();
            for (var block : session.savedBlocks().blocks()) {
                if (block.blockEntity() instanceof AbstractPanelBlockEntity panel) {
                    panels.put(RemoteGraph.id(panel), block);
                    PhotomancyCompat.collect(block.blockEntityTag(), ids);
                }
            }
            // The identity set is stored as a list of {id} compounds for identities() to read back
            // during placement.
            var allIds = new ListTag();
            for (var id : ids) {
                var tag = new CompoundTag();
                tag.putUUID("id", id);
                allIds.add(tag);
            }
            data.put("identities", allIds);

            var remote = RemoteData.get(session.level());
            var owners = new ListTag();
            // Each owner records its blueprint sublevel and local position, so placement can find
            // the new block through mapBlock. It also records its enabled flag and the binding
            // rows that point at panels inside the blueprint. The rows are copied before filtering
            // so the live RemoteData lists are not changed.
            for (var entry : panels.entrySet()) {
                var owner = new CompoundTag();
                owner.putUUID("id", entry.getKey());
                owner.putInt("sublevel", entry.getValue().blueprintSubLevelId());
                owner.putLong("pos", entry.getValue().localPos().asLong());
                owner.putBoolean("enabled", remote.enabled(entry.getKey()));
                for (var field : List.of("bindings", "cleared_bindings")) {
                    var rows = (field.equals("bindings")
                        ? remote.bindings(entry.getKey())
                        : remote.clearedBindings(entry.getKey())).copy();
                    rows.removeIf(v -> !((CompoundTag) v).hasUUID("panel")
                        || !panels.containsKey(((CompoundTag) v).getUUID("panel")));
                    owner.put(field, rows);
                }
                owners.add(owner);
            }
            data.put("owners", owners);

            var edges = new ListTag();
            remote.links.forEach((a, targets) -> {
                if (!panels.containsKey(a)) return;
                // The a < b test stores each link pair once. Placement adds both directions back.
                for (var b : targets) if (panels.containsKey(b) && a.compareTo(b) < 0) {
                    var edge = new CompoundTag();
                    edge.putUUID("a", a);
                    edge.putUUID("b", b);
                    edges.add(edge);
                }
            });
            data.put("wires", edges);

            // The live signal links are read by serializing SignalLinks and copying its "links"
            // list. Only links with both source and target panels in the blueprint are kept.
            var signals = SignalLinks.get(session.level()).save(new CompoundTag(), session.level().registryAccess())
                .getList("links", Tag.TAG_COMPOUND).copy();
            signals.removeIf(v -> {
                var t = (CompoundTag) v;
                return !panels.containsKey(t.getCompound("source").getUUID("panel"))
                    || !panels.containsKey(t.getCompound("target").getUUID("panel"));
            });
            data.put("signals", signals);
            PhotomancyCompat.saveCables(session, data, panels);
        }

        @Override
        public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
            // copied collects the original UUIDs of owners whose placed panel carries the expected
            // mapped id. Every later step restores a link only when each of its panels is in
            // copied.
            var remote = RemoteData.get(session.level());
            var copied = new HashSet<UUID>();
            var ids = PhotomancyCompat.identities(data);
            for (var value : data.getList("owners", Tag.TAG_COMPOUND)) {
                var owner = (CompoundTag) value;
                if (!owner.hasUUID("id")) continue;
                var pos = session.mapBlock(new BlueprintBlockRef(owner.getInt("sublevel"),
                    BlockPos.of(owner.getLong("pos"))));
                if (pos != null && session.level().getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel) {
                    // The mapped UUID is requested again for the same original, and the comparison
                    // relies on it matching the id the mapper wrote into the panel. A panel with
                    // any other id is skipped.
                    var target = session.allocateMappedUuid(owner.getUUID("id"));
                    if (!RemoteGraph.id(panel).equals(target)) continue;
                    copied.add(owner.getUUID("id"));
                    RemoteGraph.register(panel);
                    remote.setEnabled(target, owner.getBoolean("enabled"));
                }
            }
            // Bindings are restored in a second pass so that copied is complete. A row can then
            // point at a panel listed after its owner.
            for (var value : data.getList("owners", Tag.TAG_COMPOUND)) {
                var owner = (CompoundTag) value;
                if (!owner.hasUUID("id") || !copied.contains(owner.getUUID("id"))) continue;
                var target = session.allocateMappedUuid(owner.getUUID("id"));
                for (var field : List.of("bindings", "cleared_bindings")) {
                    var rows = owner.getList(field, Tag.TAG_COMPOUND).copy();
                    rows.removeIf(v -> !copied.contains(((CompoundTag) v).getUUID("panel")));
                    PhotomancyCompat.remap(rows, session, ids);
                    if (field.equals("bindings")) remote.bindings(target, rows);
                    else remote.clearedBindings(target, rows);
                }
            }
            // Each saved pair is written in both directions of remote.links under the mapped
            // UUIDs.
            for (var value : data.getList("wires", Tag.TAG_COMPOUND)) {
                var edge = (CompoundTag) value;
                if (edge.hasUUID("a") && edge.hasUUID("b")
                    && copied.contains(edge.getUUID("a")) && copied.contains(edge.getUUID("b"))) {
                    var a = session.allocateMappedUuid(edge.getUUID("a"));
                    var b = session.allocateMappedUuid(edge.getUUID("b"));
                    remote.links.computeIfAbsent(a, k -> new HashSet<>()).add(b);
                    remote.links.computeIfAbsent(b, k -> new HashSet<>()).add(a);
                }
            }
            var signalLinks = SignalLinks.get(session.level());
            // Existing links are serialized once and extended as new ones are toggled, so
            // duplicates within the blueprint or already in the world are not toggled twice.
            var existing = signalLinks.save(new CompoundTag(), session.level().registryAccess())
                .getList("links", Tag.TAG_COMPOUND);
            for (var value : data.getList("signals", Tag.TAG_COMPOUND)) {
                var edge = ((CompoundTag) value).copy();
                var a = edge.getCompound("source");
                var b = edge.getCompound("target");
                if (!a.hasUUID("panel") || !b.hasUUID("panel")
                    || !copied.contains(a.getUUID("panel")) || !copied.contains(b.getUUID("panel"))) {
                    continue;
                }
                // a and b are the compounds nested in edge, so this remap rewrites them too, and
                // the refs below use the mapped panel UUIDs.
                PhotomancyCompat.remap(edge, session, ids);
                if (existing.contains(edge)) continue;
                signalLinks.toggle(
                    new SignalLinks.Ref(a.getUUID("panel"), a.getString("module"), a.getString("channel")),
                    new SignalLinks.Ref(b.getUUID("panel"), b.getString("module"), b.getString("channel")));
                existing.add(edge);
            }
            PhotomancyCompat.placeCables(session, data, copied);
            // Both the remote data and the graph are marked dirty once, after every network change
            // is done.
            remote.setDirty();
            RemoteGraph.dirty(session.level());
        }
    }

    /**
     * Saves each signal wire whose two ends both resolve to saved blocks or saved panels under the
     * "cables" key. That key is left out when no edge qualifies.
     */
    private static void saveCables(BlueprintSaveSession session, CompoundTag data,
        Map<UUID, BlueprintSavedBlock> panels) {
        var edges = SignalWires.get(session.level()).edges();
        if (edges.isEmpty()) return;
        // Maps the world storage position of each non-air saved block to its blueprint ref, for
        // ends that have no panel.
        var saved = new HashMap<BlockPos, BlueprintBlockRef>();
        for (var block : session.savedBlocks().blocks()) {
            if (!block.state().isAir()) {
                saved.put(block.storagePos(), block.ref());
            }
        }
        var rows = new ListTag();
        for (var edge : edges) {
            var source = saveCableEnd(saved, panels, edge.source());
            var target = saveCableEnd(saved, panels, edge.target());
            if (source == null || target == null) continue;
            var row = new CompoundTag();
            row.put("source", source);
            row.put("target", target);
            row.putInt("face", edge.face().get3DDataValue());
            rows.add(row);
        }
        if (!rows.isEmpty()) data.put("cables", rows);
    }

    /**
     * Turns one wire end into a blueprint ref plus its panel, module and channel. It returns null
     * when the end's panel or position is outside the blueprint.
     */
    private static CompoundTag saveCableEnd(Map<BlockPos, BlueprintBlockRef> saved,
        Map<UUID, BlueprintSavedBlock> panels, SignalWires.Ref end) {
        BlueprintBlockRef ref;
        if (end.panel() == null) {
            // Ends without a panel are resolved by block position.
            ref = saved.get(end.pos());
        } else {
            var panel = panels.get(end.panel());
            ref = panel == null ? null : panel.ref();
        }
        if (ref == null) return null;
        var tag = new CompoundTag();
        tag.putInt("sublevel", ref.subLevelId());
        tag.putLong("pos", ref.localPos().asLong());
        if (end.panel() != null) tag.putUUID("panel", end.panel());
        tag.putString("module", end.module());
        tag.putString("channel", end.channel());
        return tag;
    }

    /**
     * Rebuilds the saved wire edges at their placed positions and hands them to SignalWires
     * together. A list that is empty or has more than 4096 rows restores nothing.
     */
    private static void placeCables(BlueprintPlaceSession session, CompoundTag data, Set<UUID> copied) {
        var rows = data.getList("cables", Tag.TAG_COMPOUND);
        if (rows.isEmpty() || rows.size() > 4096) return;
        var placed = new HashMap<BlueprintBlockRef, BlueprintPlacedBlock>();
        for (var block : session.placedBlocks().blocks()) placed.put(block.ref(), block);
        var edges = new ArrayList<SignalWires.Edge>();
        for (var value : rows) {
            var row = (CompoundTag) value;
            var face = row.getInt("face");
            // A face is valid only as one of the six Direction 3D data values, 0 to 5. Any other
            // value skips the row.
            if (face < 0 || face >= 6) continue;
            var source = placeCableEnd(session, placed, copied, row.getCompound("source"));
            var target = placeCableEnd(session, placed, copied, row.getCompound("target"));
            if (source != null && target != null)
                edges.add(new SignalWires.Edge(source, target, Direction.from3DDataValue(face)));
        }
        // Rows whose ends cannot be resolved are skipped.
        SignalWires.get(session.level()).restoreBlueprint(session.level(), edges);
    }

    /**
     * Resolves one saved cable end to a placed position. When the end has a panel, it also
     * resolves the mapped panel UUID and returns null if that cannot be checked.
     */
    private static SignalWires.Ref placeCableEnd(BlueprintPlaceSession session,
        Map<BlueprintBlockRef, BlueprintPlacedBlock> placed,
        Set<UUID> copied, CompoundTag tag) {
        // Both coordinates must be present with the exact tag types written by saveCableEnd.
        if (!tag.contains("sublevel", Tag.TAG_INT) || !tag.contains("pos", Tag.TAG_LONG)) return null;
        var ref = new BlueprintBlockRef(tag.getInt("sublevel"), BlockPos.of(tag.getLong("pos")));
        var block = placed.get(ref);
        // The block at the placed position must still be the blueprint's block, and not air. This
        // rejects positions that were placed and then changed.
        if (block == null || block.state().isAir()
            || !session.level().getBlockState(block.storagePos()).is(block.state().getBlock())) return null;
        UUID panel = null;
        var module = tag.getString("module");
        if (tag.hasUUID("panel")) {
            var original = tag.getUUID("panel");
            if (!copied.contains(original)) return null;
            panel = session.allocateMappedUuid(original);
            // The panel end counts only when the block entity there is a panel with the mapped id
            // and a module under the saved name.
            if (!(session.level().getBlockEntity(block.storagePos()) instanceof AbstractPanelBlockEntity p)
                || !RemoteGraph.id(p).equals(panel) || p.getModules().normalGet(module) == null) return null;
        }
        return new SignalWires.Ref(block.storagePos(), panel, module, tag.getString("channel"));
    }
}
