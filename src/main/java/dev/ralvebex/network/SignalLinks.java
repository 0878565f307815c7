/*
 * Keeps a saved set of directed links from panel modules that read signals to panel modules that
 * accept them, each end named by panel UUID, module name and channel. Each tick computes one
 * strength per target as the maximum over its links and writes it into the target module. Targets
 * driven on the previous tick that no longer have a link get 0 once. Edits go through toggle and
 * rename, which mark the data dirty, and save/load keep the set under "links".
 */
package dev.ralvebex.network;

import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.KeyboardModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.module.io.IMultiOutput;
import moth.boxxed.panels.api.module.io.IOutput;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SignalLinks extends SavedData {
    /**
     * An empty channel means the whole module, which signal(Module, String) routes to
     * signal(Module).
     */
    public record Ref(UUID panel, String module, String channel) {
        public Ref(UUID panel, String module) {
            this(panel, module, "");
        }

        /**
         * Returns null when the panel does not resolve; otherwise the result of looking up the
         * module by name on that panel.
         */
        public Module resolve(ServerLevel level) {
            var owner = RemoteGraph.resolve(level, panel);
            return owner == null ? null : owner.getModules().normalGet(module);
        }
    }

    public record Link(Ref source, Ref target) {}

    /**
     * Records compare by value, so the same link cannot be stored twice. Insertion order fixes the
     * order used by tick and save.
     */
    private final Set<Link> links = new LinkedHashSet<>();

    // Link targets as of the last tick; a target whose link is gone gets reset to 0.
    private Set<Ref> driven = Set.of();

    /**
     * Loads or creates one instance per level's data storage under a fixed key.
     */
    public static SignalLinks get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SignalLinks::new, SignalLinks::load, null),
                "dashpanels_ultra_module_links");
    }

    public static boolean input(Module module) {
        return module instanceof IInput || module instanceof IMultiInput;
    }

    public static boolean output(Module module) {
        return module instanceof IOutput || module instanceof IMultiOutput;
    }

    /**
     * remove returning true means the link existed, so it is dropped and false is returned;
     * otherwise it is added and true is returned. Data is marked dirty in both cases.
     */
    public boolean toggle(Ref source, Ref target) {
        var link = new Link(source, target);
        boolean added = !links.remove(link);
        if (added) links.add(link);
        setDirty();
        return added;
    }

    public int size() {
        return links.size();
    }

    /**
     * The set is rebuilt because a Ref is an immutable part of each link's hash. Two links that
     * become equal after the rename collapse into one.
     */
    public void rename(UUID panel, String oldName, String newName) {
        var updated = new LinkedHashSet<Link>();
        for (var link : links) updated.add(new Link(rename(link.source, panel, oldName, newName),
                rename(link.target, panel, oldName, newName)));
        links.clear();
        links.addAll(updated);
        setDirty();
    }

    private static Ref rename(Ref ref, UUID panel, String oldName, String newName) {
        return ref.panel.equals(panel) && ref.module.equals(oldName)
                ? new Ref(panel, newName, ref.channel)
                : ref;
    }

    /**
     * Lever channels take precedence, then a single-input module gets one empty channel, then the
     * multi-input channel names. A module that matches none of these gets an empty list.
     */
    public static List<String> channels(Module module) {
        var lever = LeverPositions.channels(module);
        if (!lever.isEmpty()) return lever;
        if (module instanceof IInput) return List.of("");

        var names = new ArrayList<String>();
        if (module instanceof IMultiInput multi) multi.getValues((name, value) -> names.add(name));
        return names;
    }

    /**
     * Checks keyboard first, then lever channels, then null or empty for the whole module, then a
     * named multi-input channel. An analog of -20 becomes abs 20 and is clamped to 15. An
     * unmatched channel yields 0, and if names repeat the last match wins.
     */
    public static int signal(Module module, String channel) {
        if (module instanceof KeyboardModule keyboard) return keyboard.signal(channel);
        if (channel != null && LeverPositions.channels(module).contains(channel))
            return LeverPositions.signal(module, channel);
        if (channel == null || channel.isEmpty()) return signal(module);

        // A one-element array lets the lambda write the result.
        final var signal = new int[] { 0 };
        if (module instanceof IMultiInput multi) multi.getValues((name, value) -> {
            if (name.equals(channel)) signal[0] = Math.clamp(Math.abs(value.getAnalog()), 0, 15);
        });
        return signal[0];
    }

    /**
     * A keyboard gives 15 if any layout key is pressed. A single input gives its clamped absolute
     * analog. A multi-input gives the maximum across channels. Anything else gives 0.
     */
    public static int signal(Module module) {
        if (module instanceof KeyboardModule keyboard) {
            for (var key : KeyboardLayout.KEYS) if (keyboard.pressed(key.code())) return 15;
            return 0;
        }
        if (module instanceof IInput input) {
            return Math.clamp(Math.abs(input.getAnalog()), 0, 15);
        }

        final var signal = new int[] { 0 };
        if (module instanceof IMultiInput multi)
            multi.getValues((name, value) -> signal[0] = Math.max(signal[0],
                    Math.clamp(Math.abs(value.getAnalog()), 0, 15)));
        return signal[0];
    }

    /**
     * The module state is saved before and after the write, so the block entity is marked changed
     * and updated only when the write altered something. parentBlockEntity and its level are
     * dereferenced without null checks.
     */
    private static void output(Module module, int signal) {
        if (!output(module)) return;

        var parent = module.parentBlockEntity;
        var before = new CompoundTag();
        module.saveData(before, parent.getLevel().registryAccess());

        if (module instanceof IOutput output) output.setAnalog(signal);
        else if (module instanceof IMultiOutput multi)
            multi.setValues((name, value) -> value.setAnalog(signal));

        var after = new CompoundTag();
        module.saveData(after, parent.getLevel().registryAccess());
        if (!before.equals(after)) {
            parent.setChanged();
            parent.blockChanged();
        }
    }

    /**
     * Links whose ends fail to resolve, or are of the wrong kind, still add their target with 0.
     * That keeps the target driven rather than leaving a stale value.
     */
    public void tick(ServerLevel level) {
        var desired = new LinkedHashMap<Ref, Integer>();
        for (var link : links) {
            int signal = 0;
            var source = link.source.resolve(level);
            var target = link.target.resolve(level);
            if (source != null && target != null && input(source) && output(target))
                signal = signal(source, link.source.channel);
            // The maximum wins, so links delivering 5 and 12 into one target give 12.
            desired.merge(link.target, signal, Math::max);
        }

        // A target driven last tick whose link disappeared must be reset to 0 exactly once.
        for (var old : driven) desired.putIfAbsent(old, 0);

        for (var entry : desired.entrySet()) {
            var target = entry.getKey().resolve(level);
            if (target != null) output(target, entry.getValue());
        }

        // driven is rebuilt from the current links, so a target whose link was removed is reset on
        // one tick and then forgotten.
        var now = new HashSet<Ref>();
        for (var link : links) now.add(link.target);
        driven = now;
    }

    private static CompoundTag ref(Ref ref) {
        var tag = new CompoundTag();
        tag.putUUID("panel", ref.panel);
        tag.putString("module", ref.module);
        tag.putString("channel", ref.channel);
        return tag;
    }

    /**
     * CompoundTag.getString returns "" for a missing key, so an entry without a channel loads as a
     * whole-module reference.
     */
    private static Ref ref(CompoundTag tag) {
        return new Ref(tag.getUUID("panel"), tag.getString("module"), tag.getString("channel"));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        for (var link : links) {
            var entry = new CompoundTag();
            entry.put("source", ref(link.source));
            entry.put("target", ref(link.target));
            list.add(entry);
        }
        tag.put("links", list);
        return tag;
    }

    /**
     * Entries where either end lacks a panel UUID are skipped.
     */
    public static SignalLinks load(CompoundTag tag, HolderLookup.Provider lookup) {
        var links = new SignalLinks();
        for (var raw : tag.getList("links", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) raw;
            var source = entry.getCompound("source");
            var target = entry.getCompound("target");
            if (source.hasUUID("panel") && target.hasUUID("panel"))
                links.links.add(new Link(ref(source), ref(target)));
        }
        return links;
    }
}
