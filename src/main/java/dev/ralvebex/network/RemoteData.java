/*
 * Persists per-level remote-link data: an undirected link graph between endpoint UUIDs, and one
 * compound tag per controller holding an enabled flag and two binding lists. get returns the
 * level's single stored instance, building it empty or through load the first time it is
 * requested. Each mutator calls setDirty so the storage later writes the data back through save.
 */
package dev.ralvebex.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class RemoteData extends SavedData {
	/**
	 * Raised by every binding write and by renameBindings but never written by save, so it
	 * restarts at zero after each load and only tells apart changes within one loaded instance.
	 */
	private long bindingRevision;

	public long bindingRevision() {
		return bindingRevision;
	}

	/**
	 * Kept symmetric: an edge x–y is stored as y in x's set and x in y's set, which save relies on
	 * to write each edge once.
	 */
	public final Map<UUID, Set<UUID>> links = new HashMap<>();
	public final Map<UUID, CompoundTag> controllers = new HashMap<>();

	public static RemoteData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(
			new Factory<>(RemoteData::new, RemoteData::load, null),
			"dashpanels_ultra_links"
		);
	}

	/**
	 * Flips one edge in both directions and returns true when it was added, false when removed.
	 * For example, toggle(x, y) on empty data adds both entries, and a later toggle(y, x) finds x
	 * in y's set and removes both. Emptied sets stay in the map.
	 */
	public boolean toggle(UUID a, UUID b) {
		final var remove = links.getOrDefault(a, Set.of()).contains(b);

		if (remove) {
			links.get(a).remove(b);
			links.computeIfAbsent(b, ignored -> new HashSet<>()).remove(a);
		} else {
			links.computeIfAbsent(a, ignored -> new HashSet<>()).add(b);
			links.computeIfAbsent(b, ignored -> new HashSet<>()).add(a);
		}

		setDirty();
		return !remove;
	}

	/**
	 * An unknown controller, or a tag without the key, reads as false.
	 */
	public boolean enabled(UUID id) {
		return controllers.containsKey(id) && controllers.get(id).getBoolean("enabled");
	}

	public void setEnabled(UUID id, boolean value) {
		controllers.computeIfAbsent(id, ignored -> new CompoundTag()).putBoolean("enabled", value);
		setDirty();
	}

	/**
	 * For an unknown controller the list comes from a throwaway empty tag, so changes to it are
	 * not stored.
	 */
	public ListTag bindings(UUID id) {
		return controllers.getOrDefault(id, new CompoundTag()).getList("bindings", Tag.TAG_COMPOUND);
	}

	public ListTag clearedBindings(UUID id) {
		return controllers.getOrDefault(id, new CompoundTag()).getList("cleared_bindings", Tag.TAG_COMPOUND);
	}

	/**
	 * The rows are copied, so later edits by the caller do not change the stored data; the
	 * controller tag is created when absent.
	 */
	public void clearedBindings(UUID id, ListTag rows) {
		controllers.computeIfAbsent(id, ignored -> new CompoundTag()).put("cleared_bindings", rows.copy());
		bindingRevision++;
		setDirty();
	}

	public void bindings(UUID id, ListTag bindings) {
		controllers.computeIfAbsent(id, ignored -> new CompoundTag()).put("bindings", bindings.copy());
		bindingRevision++;
		setDirty();
	}

	// When a panel entry is renamed, rewrite every binding row that points at it.
	public void renameBindings(final UUID panel, final String oldName, final String newName) {
		// The revision is raised even when no row matches.
		bindingRevision++;
		for (final var controller : controllers.values()) {
			for (final var listKey : List.of("bindings", "cleared_bindings")) {
				for (final var entry : controller.getList(listKey, Tag.TAG_COMPOUND)) {
					final var binding = (CompoundTag) entry;
					// A row is renamed only when it has a panel UUID equal to the given one and
					// its name equals oldName; rows are edited in place inside the stored lists.
					if (binding.hasUUID("panel") && binding.getUUID("panel").equals(panel) && binding.getString("name").equals(oldName)) {
						binding.putString("name", newName);
					}
				}
			}
		}

		setDirty();
	}

	/**
	 * Edges missing either UUID are skipped, and each kept edge is added in both directions to
	 * restore the symmetric map. Controller keys that are not UUID strings make UUID.fromString
	 * throw and are dropped.
	 */
	public static RemoteData load(CompoundTag tag, HolderLookup.Provider lookup) {
		final var data = new RemoteData();

		for (final var entry : tag.getList("links", Tag.TAG_COMPOUND)) {
			final var edge = (CompoundTag) entry;
			if (edge.hasUUID("a") && edge.hasUUID("b")) {
				final var a = edge.getUUID("a");
				final var b = edge.getUUID("b");
				data.links.computeIfAbsent(a, ignored -> new HashSet<>()).add(b);
				data.links.computeIfAbsent(b, ignored -> new HashSet<>()).add(a);
			}
		}

		final var controllers = tag.getCompound("controllers");
		for (final var key : controllers.getAllKeys()) {
			try {
				data.controllers.put(UUID.fromString(key), controllers.getCompound(key).copy());
			} catch (final IllegalArgumentException ignored) {
			}
		}

		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		final var list = new ListTag();
		links.forEach((a, targets) -> targets.forEach(b -> {
			if (a.compareTo(b) < 0) {
				final var edge = new CompoundTag();
				edge.putUUID("a", a);
				edge.putUUID("b", b);
				list.add(edge);
			}
		}));
		tag.put("links", list);

		final var controls = new CompoundTag();
		controllers.forEach((id, controller) -> controls.put(id.toString(), controller.copy()));
		tag.put("controllers", controls);
		return tag;
	}
}
