/*
 * Keeps, per server level, an index from endpoint UUID to the block entity that currently holds
 * it, and rebuilds module networks as connected components of that graph. Registering or
 * unregistering a member marks its level dirty, and tick rebuilds each dirty level once, then runs
 * the other per-tick services. Neighbors come from face contact between an ultra panel and a stock
 * panel, plus the remote links stored in RemoteData. rebuild keeps existing network objects whose
 * member set is unchanged and already compiled, and notifies only the members of networks it had
 * to create.
 */
package dev.ralvebex.network;

import dev.ralvebex.control.ControlServer;
import dev.ralvebex.control.WheelReturn;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.panel.PlacementRotation;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.SableCompanion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkManager;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RemoteGraph {
	/**
	 * Weak keys let a level's index be dropped once the level itself is no longer referenced.
	 */
	private static final Map<ServerLevel, Map<UUID, ModulesNetworkMember>> INDEX = new WeakHashMap<>();
	/**
	 * A set, so marking a level several times in one tick leads to a single rebuild.
	 */
	private static final Set<ServerLevel> DIRTY = Collections.newSetFromMap(new WeakHashMap<>());

	private RemoteGraph() {
	}

	// set while rebuild() notifies the members of changed networks
	private static final ThreadLocal<Boolean> BATCH_NOTIFY = ThreadLocal.withInitial(() -> false);

	/**
	 * True only on the thread running rebuild, and only while it notifies members of changed
	 * networks.
	 */
	public static boolean batchingNetworkUpdates() {
		return BATCH_NOTIFY.get();
	}

	/**
	 * Fails with ClassCastException if the member does not implement Endpoint.
	 */
	public static UUID id(final ModulesNetworkMember panel) {
		return ((Endpoint) panel).ultra$id();
	}

	/**
	 * Client-side and removed members are ignored. When a different live member already holds the
	 * same id, the newcomer gets a fresh random id not yet in the index, marked changed and resent
	 * to clients. When the holder is not live, the newcomer simply takes over the id.
	 */
	public static void register(final ModulesNetworkMember member) {
		if (!(member.getLevel() instanceof ServerLevel level) || member.isRemoved()) {
			return;
		}

		final var index = INDEX.computeIfAbsent(level, ignored -> new HashMap<>());
		var id = id(member);
		final var existing = index.get(id);

		if (existing == member) {
			return;
		}

		if (existing != null && live(existing) && live(member)) {
			do {
				id = UUID.randomUUID();
			} while (index.containsKey(id));

			((Endpoint) member).ultra$id(id);
			member.setChanged();
			member.blockChanged();
		}

		index.put(id, member);
		dirty(level);
	}

	/**
	 * The two-argument remove only drops the entry while it still maps to this member, so a member
	 * that has since taken the id stays indexed.
	 */
	public static void unregister(final ModulesNetworkMember member) {
		// release keyboard control held through this panel before it leaves the graph
		if (member.getLevel() instanceof ServerLevel && member instanceof AbstractPanelBlockEntity panel) {
			for (final var module : panel.getModules().values()) {
				if (module instanceof KeyboardModule keyboard) {
					keyboard.releaseControl();
				}
			}
		}

		if (member.getLevel() instanceof ServerLevel level) {
			final var index = INDEX.get(level);
			if (index != null) {
				index.remove(id(member), member);
			}

			dirty(level);
		}
	}

	public static ModulesNetworkMember resolve(final ServerLevel level, final UUID id) {
		final var member = INDEX.getOrDefault(level, Map.of()).get(id);
		// The indexed member must still report the requested id and be live; otherwise the lookup
		// yields null.
		return member != null && id(member).equals(id) && live(member) ? member : null;
	}

	public static ModulesNetworkMember resolve(final ServerLevel level, final UUID id, final BlockPos last) {
		final var resolved = resolve(level, id);
		if (resolved != null) {
			return resolved;
		}

		// fall back to the endpoint currently loaded at the last known position,
		// accepted only if it carries the requested id
		final var loaded = loadedMember(level, last);
		// After register the lookup runs again, so the result passes the same id and liveness
		// checks as the plain resolve.
		if (loaded != null && !loaded.isRemoved() && id(loaded).equals(id)) {
			register(loaded);
			return resolve(level, id);
		}

		return null;
	}

	/**
	 * The same instance, or two members with the same id, count as one system; otherwise b must be
	 * in a's network, and a null network means false.
	 */
	public static boolean sameSystem(final ModulesNetworkMember a, final ModulesNetworkMember b) {
		if (a == null || b == null || a.getLevel() != b.getLevel()) {
			return false;
		}

		// distinct endpoints belong to the same system only if they share a network
		if (a != b && !id(a).equals(id(b))) {
			final var network = a.getOrCreate();
			return network != null && network.hasMember(b);
		}

		return true;
	}

	/**
	 * A member is live only if it is not removed, is on a server level, its chunk is not flagged
	 * unloaded unless it sits inside a sub-level, and it is the block entity found at its own
	 * position.
	 */
	private static boolean live(final ModulesNetworkMember member) {
		if (member == null || member.isRemoved() || !(member.getLevel() instanceof ServerLevel level)) {
			return false;
		}

		final var pos = member.getBlockPos();
		if (member.chunkUnloaded && SableCompanion.INSTANCE.getContaining(level, pos) == null) {
			return false;
		}

		// only the block entity actually loaded at the position counts as live
		return loadedMember(level, pos) == member;
	}

	private static ModulesNetworkMember loadedMember(final ServerLevel level, final BlockPos pos) {
		// getChunkNow only returns chunks already loaded; shifting by 4 turns block coordinates
		// into chunk coordinates.
		final var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		return chunk != null
			&& chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) instanceof ModulesNetworkMember member
			? member
			: null;
	}

	public static void neighbors(final ModulesNetworkMember member, final Set<ModulesNetworkMember> out) {
		if (!(member.getLevel() instanceof ServerLevel level)) {
			return;
		}

		if (member instanceof AbstractPanelBlockEntity panel) {
			for (final var direction : Direction.values()) {
				final var pos = member.getBlockPos().relative(direction);
				// Checking hasChunkAt first keeps the neighbor lookup from loading chunks.
				if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity other)) {
					continue;
				}

				// direct contact only connects an ultra panel with a stock panel
				if ((panel instanceof UltraPanelBlockEntity) == (other instanceof UltraPanelBlockEntity)) {
					continue;
				}

				// Both body shapes are moved into world coordinates so their boxes can be compared
				// directly.
				final var a = (panel instanceof UltraPanelBlockEntity ultra ? ultra.bodyShape() : StockPanelSupport.bodyShape(panel)).bounds().move(member.getBlockPos());
				final var b = (other instanceof UltraPanelBlockEntity otherUltra ? otherUltra.bodyShape() : StockPanelSupport.bodyShape(other)).bounds().move(pos);
				// Bodies touch when the facing sides meet within 1e-5 and the other two axes
				// overlap with positive length; the comparisons are strict, so boxes meeting only
				// along an edge do not count. For example, going east, a spanning x 0..1 and b
				// moved to x 1..1.5 give |1 − 1| = 0.
				final var touch = switch (direction.getAxis()) {
					case X -> Math.abs((direction.getStepX() > 0 ? a.maxX : a.minX) - (direction.getStepX() > 0 ? b.minX : b.maxX)) < 1.0e-5
						&& a.minY < b.maxY && b.minY < a.maxY && a.minZ < b.maxZ && b.minZ < a.maxZ;
					case Y -> Math.abs((direction.getStepY() > 0 ? a.maxY : a.minY) - (direction.getStepY() > 0 ? b.minY : b.maxY)) < 1.0e-5
						&& a.minX < b.maxX && b.minX < a.maxX && a.minZ < b.maxZ && b.minZ < a.maxZ;
					case Z -> Math.abs((direction.getStepZ() > 0 ? a.maxZ : a.minZ) - (direction.getStepZ() > 0 ? b.minZ : b.maxZ)) < 1.0e-5
						&& a.minX < b.maxX && b.minX < a.maxX && a.minY < b.maxY && b.minY < a.maxY;
				};
				if (touch) {
					out.add(other);
				}
			}
		}

		// Linked ids that do not resolve, such as endpoints in unloaded chunks, are skipped, and
		// so is a link back to the member itself.
		for (final var id : RemoteData.get(level).links.getOrDefault(id(member), Set.of())) {
			final var other = resolve(level, id);
			if (other != null && other != member) {
				out.add(other);
			}
		}
	}

	public static boolean toggle(final ModulesNetworkMember a, final ModulesNetworkMember b) {
		// Returns false without changing any data for the same member, members on different
		// levels, or a client level.
		if (a == b || a.getLevel() != b.getLevel() || !(a.getLevel() instanceof ServerLevel level)) {
			return false;
		}

		// Both members are registered first so their ids are indexed and unique before the link is
		// stored under them.
		register(a);
		register(b);
		final var added = RemoteData.get(level).toggle(id(a), id(b));
		dirty(level);
		rebuild(level);
		return added;
	}

	public static void dirty(final ServerLevel level) {
		DIRTY.add(level);
	}

	public static void tick(final ServerTickEvent.Post event) {
		// Iterates over a copy and removes each level before rebuilding it, so a level marked
		// dirty during its own rebuild stays queued for the next tick.
		for (final var level : new ArrayList<>(DIRTY)) {
			DIRTY.remove(level);
			rebuild(level);
		}

		ControlServer.tick(event.getServer());

		WheelReturn.tick();

		for (final var level : event.getServer().getAllLevels()) {
			SignalLinks.get(level).tick(level);

			SignalWires.get(level).tick(level);
		}

		MachineStateSync.flush();
	}

	/**
	 * Resets every static registry and service at once, including both level-keyed maps.
	 */
	public static void clear() {
		SignalWires.clear();
		MachineStateSync.clear();
		INDEX.clear();
		DIRTY.clear();
		ControlServer.clear();
		WheelReturn.clear();
		PlacementRotation.clear();
	}

	public static void rebuild(final ServerLevel level) {
		// Reuse networks whose members are unchanged and only recreate and
		// recompile the components that changed.
		final var networks = ModulesNetworkManager.ALL.computeIfAbsent(level, ignored -> new HashMap<>());
		// Candidates are the indexed members plus the members of existing networks, so members
		// that left the index are still placed or dropped; anything not live is removed up front.
		final var unvisited = new HashSet<ModulesNetworkMember>(INDEX.getOrDefault(level, Map.of()).values());
		for (final var network : new ArrayList<>(networks.values())) {
			unvisited.addAll(network.members);
		}
		unvisited.removeIf(member -> !live(member));

		final var replacement = new ArrayList<ModulesNetwork>();
		final var changed = new ArrayList<ModulesNetwork>();
		final var usedIds = new HashSet<UUID>();

		// Breadth-first search from an arbitrary remaining member collects one connected component
		// per outer pass.
		while (!unvisited.isEmpty()) {
			final var start = unvisited.iterator().next();
			final var component = new HashSet<ModulesNetworkMember>();
			final var queue = new ArrayDeque<ModulesNetworkMember>();
			queue.add(start);

			while (!queue.isEmpty()) {
				final var current = queue.remove();
				// Dead members and members already in the component are skipped, so cycles in the
				// graph end the search.
				if (!live(current) || !component.add(current)) {
					continue;
				}

				unvisited.remove(current);
				for (final var neighbor : ModulesNetworkManager.getNeighbors(current)) {
					if (!component.contains(neighbor)) {
						queue.add(neighbor);
					}
				}
			}

			// The start member's previous network id is reused so an unchanged network is found
			// under its old key. When one network splits, the first component claims the id and
			// usedIds forces a fresh one for the others.
			var id = start.network == null ? UUID.randomUUID() : start.network;
			while (!usedIds.add(id)) {
				id = UUID.randomUUID();
			}

			var network = networks.get(id);
			// A network is reused only when it is compiled and holds exactly this member set;
			// otherwise a new one is built and queued for compiling and notification.
			if (network == null || network.compiledModules == null || !network.members.equals(component)) {
				network = new ModulesNetwork();
				network.id = id;
				network.members.addAll(component);
				changed.add(network);
			}

			replacement.add(network);
		}

		// The map is replaced wholesale, so networks with no live members are dropped.
		networks.clear();
		for (final var network : replacement) {
			networks.put(network.id, network);
			for (final var member : network.members) {
				member.network = network.id;
			}
		}

		// Compiling runs after every member has its new network id assigned.
		for (final var network : changed) {
			network.compileModules();
		}

		BATCH_NOTIFY.set(true);
		try {
			for (final var network : changed) {
				for (final var member : network.members) {
					member.networkUpdate(network);
				}
			}
		} finally {
			BATCH_NOTIFY.remove();
		}
	}
}
