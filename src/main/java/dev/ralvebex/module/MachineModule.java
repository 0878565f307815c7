/*
 * Holds a panel machine's 0–15 signal and its pedal behaviour, saves them, exposes them to Lua
 * scripts, and renders the machine. Player input arrives through humanSignal, while scripts and
 * packets use signal or update. Each change made through signal marks the panel dirty and
 * broadcasts through MachineStateSync. The server tick releases pedals to zero 20 ticks after the
 * last human input or right after loading, while the client tick eases rendered toward the signal
 * for drawing.
 */
package dev.ralvebex.module;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.client.ExtraModels;
import dev.ralvebex.client.MachineHold;
import dev.ralvebex.client.ModuleRenderContext;
import dev.ralvebex.module.UltraModules.Kind;
import dev.ralvebex.network.MachineStateSync;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public class MachineModule extends Module implements IExternalUpdatable, IModuleLuaObject {
	/**
	 * Collision boxes for non-pedal kinds, built once per kind from width, depth and model height.
	 */
	private static final Map<Kind, VoxelShape> SHAPES = new EnumMap<>(Kind.class);
	static {
		for (var kind : Kind.values())
			SHAPES.put(kind, Block.box(0, 0, 0, kind.width, MachineGeometry.height(kind), kind.depth));
	}
	private UUID id = UUID.randomUUID();
	public UUID id() { return id; }
	public final Kind kind;
	private int signal;
	public float rendered, previous;
	private int pedalMount;
	/**
	 * Game time of the last pedal input; Long.MIN_VALUE means no release is pending.
	 */
	private long humanInputAt = Long.MIN_VALUE;
	/**
	 * True from load until the first tick or signal call, while a pedal shows its saved pose
	 * without counting as pressed.
	 */
	private boolean loadedPedal;
	private PedalMode pedalMode = PedalMode.GAS;

	public MachineModule(Kind kind, int x, int y) {
		super(UltraModules.TYPES.get(kind).get(), x, y);
		this.kind = kind;
	}
	public int pedalMount() { return pedalMount; }
	/**
	 * floorMod keeps the mount in 0–3 even for negative input, so -1 becomes 3.
	 */
	public void pedalMount(int value) { pedalMount = Math.floorMod(value, 4); }

	/** Player-driven signal; pedals record the time so they release after 20 ticks without input. */
	public void humanSignal(int value) {
		loadedPedal = false;
		if (kind.pedal() && parentBlockEntity != null && parentBlockEntity.getLevel() != null)
			humanInputAt = parentBlockEntity.getLevel().getGameTime();
		signal(value);
	}
	public PedalMode pedalMode() { return pedalMode; }
	/**
	 * Wraps with % 3, so only the first three modes are cycled.
	 */
	public void cyclePedalMode() { setPedalMode(PedalMode.values()[(pedalMode.ordinal() + 1) % 3]); }
	public void setPedalMode(PedalMode mode) {
		if (!kind.pedal() || pedalMode == mode) return;
		pedalMode = mode;
		// Switching mode cancels any pending release and zeros the signal before the change is
		// saved and sent to clients.
		humanInputAt = Long.MIN_VALUE;
		signal(0);
		if (parentBlockEntity != null) { parentBlockEntity.setChanged(); parentBlockEntity.blockChanged(); }
	}

	protected int shapeSignal() { return signal; }
	/** The loaded save's one-shot pedal pose is not a held human input. */
	public int getAnalog() { return loadedPedal ? 0 : signal; }

	@Override
	public void getMethods(BiConsumer<String, ReturnMethod<?>> out) {
		out.accept("getValue", args -> getAnalog());
		out.accept("setValue", args -> {
			// Rejects wrong argument counts, non-numbers, NaN, infinities and values outside 0–15;
			// intValue truncates, so 7.9 sets 7.
			if (args.count() != 1||
				!(args.get(0) instanceof Number number) ||
				!Double.isFinite(number.doubleValue()) ||
				number.doubleValue() < 0 ||
				number.doubleValue() > 15) return false;
			// Clearing the timestamp keeps a script-set pedal value from being released by tick.
			humanInputAt = Long.MIN_VALUE;
			signal(number.intValue());
			return true;
		});
	}

	public void signal(int value) {
		loadedPedal = false;
		int next = Math.clamp(value, 0, 15);
		// Unchanged values return early, so repeated equal input causes no save or network
		// traffic.
		if (next == signal) return;
		signal = next;
		if (parentBlockEntity != null) {
			parentBlockEntity.setChanged();
			MachineStateSync.changed(this);
		}
	}

	/**
	 * Sets the value without marking the panel changed or sending a sync.
	 */
	public void acceptSignal(int value) {
		loadedPedal = false;
		signal = Math.clamp(value, 0, 15);
	}

	@Override public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) {
		// A missing signal entry reads as 0.
		humanSignal(data.getInt("signal"));
	}

	public InteractionResult onUse(Level level, Player player) {
		if (kind == Kind.LEVER) {
			// Levers toggle between 0 and 15 on the server; other kinds start a client-side hold
			// for the local player.
			if (!level.isClientSide) signal(signal == 0 ? 15 : 0);
		} else if (level.isClientSide && player.isLocalPlayer()) MachineHold.start(level, player, this);
		return InteractionResult.SUCCESS;
	}

	@Override public void tick(Level level, BlockPos pos, BlockState state) {
		// With input at tick 100, the pedal is released at tick 121, the first tick more than 20
		// ticks later.
		if (!level.isClientSide && kind.pedal() && (loadedPedal || humanInputAt != Long.MIN_VALUE && level.getGameTime() - humanInputAt > 20)) {
			loadedPedal = false;
			humanInputAt = Long.MIN_VALUE;
			signal(0);
		}
		if (!level.isClientSide) return;
		loadedPedal = false;
		previous = rendered;
		// Eases 35% of the way each tick, so from 0 toward 15 the value goes 5.25, then 8.66.
		// previous keeps the prior tick's value.
		rendered += (signal - rendered) * .35f;
	}

	@Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, kind.width, kind.depth); }
	@Override public VoxelShape getVoxelShape() {
		// PEDAL_3's box changes with the signal; other pedals use a fixed box per kind.
		return kind == Kind.PEDAL_3 ? ImportedModuleShapes.PEDAL3_STEPS[Math.clamp(shapeSignal(), 0, 15)]
				: kind.pedal() ? ImportedModuleShapes.PEDALS[ImportedModuleShapes.pedalIndex(kind)] : SHAPES.get(kind);
	}
	@Override public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
		// Only pedals save a mount; loadData reads a missing entry as 0.
		if (kind.pedal()) tag.putInt("pedal_mount", pedalMount);
		tag.putString("pedal_mode", pedalMode.name());
		tag.putUUID("machine_id", id);
		tag.putInt("signal", signal);
		return super.saveData(tag, registries);
	}
	@Override public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
		pedalMount(tag.getInt("pedal_mount")); pedalMode = PedalMode.read(tag.getString("pedal_mode"));
		if (tag.hasUUID("machine_id")) id = tag.getUUID("machine_id");
		signal = Math.clamp(tag.getInt("signal"), 0, 15);
		// Pedals come back showing their saved pose, but getAnalog reports 0 and the first server
		// tick releases them.
		loadedPedal = kind.pedal();
		humanInputAt = Long.MIN_VALUE;
		return super.loadData(tag, registries);
	}

	@Override @OnlyIn(Dist.CLIENT)
	public void render(AbstractPanelBlockEntity panel, PoseStack pose, float partial, MultiBufferSource buffers, int light, int overlay) {
		var previous = ModuleRenderContext.set(buffers);
		// Restoring the previous buffer source in finally keeps a failing render from leaving it
		// set.
		try { ExtraModels.machine(this, pose, partial, light); }
		finally { ModuleRenderContext.set(previous); }
	}
}
