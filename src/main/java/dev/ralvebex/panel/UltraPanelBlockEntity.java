/*
 * Block entity for a resizable panel whose modules can sit on any of its six faces, each with its
 * own quarter-turn rotation. Per-module face, turn and steering-wheel mounting bounds live in
 * identity maps beside the inherited module map, and they fall back to the last placement's face
 * and turn. `preview` and `place` turn a player's aim into a module position in sixteenth-block
 * pixels. `resize` moves one face of the bounds and re-anchors every module. Matrices, light lists
 * and collision shapes are cached and rebuilt when their inputs change; `loadAdditional` and the
 * module add/remove methods reset those caches.
 */
package dev.ralvebex.panel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.compat.DbwCompat;
import dev.ralvebex.compat.FramedBlocksCompat;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.module.AircraftLeverModule;
import dev.ralvebex.module.DecorationModule;
import dev.ralvebex.module.FlightYokeModule;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SableSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.util.FlatAABB;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector2i;
import org.joml.Vector3f;

public final class UltraPanelBlockEntity extends AbstractPanelBlockEntity {
	/**
	 * Keyed by identity, so two modules that compare equal still keep separate faces, turns and
	 * cached transforms.
	 */
	private final Map<Module, Direction> faces = new IdentityHashMap<>();
	private final Map<Module, Integer> turns = new IdentityHashMap<>();
	/**
	 * Bounds captured when a steering wheel is added, so the wheel's mounting frame does not move
	 * when the panel is resized later.
	 */
	private final Map<Module, PanelBounds> wheelSurfaces = new IdentityHashMap<>();
	/**
	 * Cache key for a module transform. `bounds` is compared by reference in `cachedTransform`, so
	 * any new bounds instance forces a rebuild.
	 */
	private record TransformKey(PanelBounds bounds, Direction face, int turn, int x, int y, int revision) {
	}
	/**
	 * `renderMatrix` is `matrix` lifted slightly off the surface, and for some module kinds also
	 * turned half a circle, for drawing.
	 */
	private record Transform(TransformKey key, Matrix4f matrix, Matrix4f renderMatrix) {
	}
	private final Map<Module, Transform> moduleTransforms = new IdentityHashMap<>();
	/**
	 * Set while the superclass reloads modules from NBT, so `addModule` skips `reconstructItems`
	 * until all modules and their faces are restored.
	 */
	private boolean loadingModules;
	/**
	 * Face and turn taken by modules that have no entry yet; `place` sets them from the preview
	 * before adding a module.
	 */
	private Direction placingFace = Direction.UP;
	private int placingTurn;
	private PanelBounds bounds;
	private PanelBounds bodyShapeBounds;
	private VoxelShape cachedBodyShape;
	private List<Module> cachedLightCandidates;
	private VoxelShape cachedBlockShape;
	private int cachedShapeHash;

	public UltraPanelBlockEntity(BlockPos pos, BlockState state) {
		super(PanelType.DEFAULT, DashPanelsUltra.PANEL_ENTITY.get(), pos, state);
		// Starts from the block state's uniform inset; `loadAdditional` replaces this with saved
		// per-face bounds when present.
		bounds = PanelBounds.uniform(state.getValue(UltraPanelBlock.INSET));
	}

	public PanelBounds bounds() {
		return bounds;
	}

	public VoxelShape bodyShape() {
		// Bounds are compared by reference, so the shape is rebuilt only after `bounds` is
		// reassigned (for example by `resize` or load).
		if (cachedBodyShape == null || bodyShapeBounds != bounds) {
			bodyShapeBounds = bounds;
			cachedBodyShape = bounds.shape();
		}
		return cachedBodyShape;
	}

	public List<Module> lightCandidates() {
		// Reset to null by add, remove, clear and load. The copy is immutable, so callers cannot
		// change the cached list.
		if (cachedLightCandidates == null) {
			ArrayList<Module> lights = new ArrayList<>();
			for (Module module : modules.values())
				if (LampLight.isLight(module))
					lights.add(module);
			cachedLightCandidates = List.copyOf(lights);
		}
		return cachedLightCandidates;
	}

	public int inset(Direction face) {
		return bounds.inset(face);
	}

	public Vector2i size(Direction face) {
		return PanelSurface.size(face, bounds);
	}

	public Direction face(Module module) {
		return faces.getOrDefault(module, placingFace);
	}

	public int turn(Module module) {
		return turns.getOrDefault(module, placingTurn);
	}

	public PanelSurface surface(Direction face) {
		return PanelSurface.of(face, bounds);
	}

	private PanelBounds mountingBounds(Module module) {
		return wheelSurfaces.getOrDefault(module, bounds);
	}

	private PanelSurface mountingSurface(Module module) {
		return PanelSurface.of(face(module), mountingBounds(module));
	}

	private PolyVoxel placementFootprint(Module module, int x, int y, PanelBounds target) {
		return placementFootprint(module, turn(module), x, y, target);
	}

	/**
	 * Steering wheels use a fixed 2×2 pixel square offset by 4, which matches the 2-pixel size and
	 * 4-pixel offset used in `preview`. The wheel's own mounting origin is moved into the target
	 * bounds' frame, so the square stays where the wheel physically sits even when `target`
	 * differs from the bounds the wheel was mounted on. All other modules use their rotated
	 * footprint.
	 */
	PolyVoxel placementFootprint(Module module, int rotation, int x, int y, PanelBounds target) {
		if (!(module instanceof SteeringWheelModule wheel))
			return ModuleOrientation.footprint(module, rotation, x, y);
		Vec3 offset = PanelSurface.of(face(module), target).toLocal(mountingSurface(module).origin());
		PolyVoxel shape = new PolyVoxel();
		shape.add(new FlatAABB(x + 4d + offset.x * 16d + wheel.shiftX(), y + 4d + offset.z * 16d + wheel.shiftZ(), x + 6d + offset.x * 16d + wheel.shiftX(), y + 6d + offset.z * 16d + wheel.shiftZ()));
		return shape;
	}

	/**
	 * Only these module kinds use the cached transform; the rest have their matrix computed again
	 * on every call.
	 */
	private boolean stableTransform(Module module) {
		return module instanceof KeyboardModule || module instanceof MonitorModule || module instanceof MachineModule || module instanceof DecorationModule || module instanceof GearLeverModule;
	}

	private Transform cachedTransform(Module module) {
		// Revision is a mount counter for track levers and steering wheels, and the pedal mount
		// value for pedal machines; for anything else it is 0. A change in any of these forces the
		// matrix to be rebuilt.
		int revision = module instanceof TrackControlLeverModule lever ? lever.mountRevision() : module instanceof SteeringWheelModule wheel ? wheel.mountRevision() : module instanceof MachineModule pedal && pedal.kind.pedal() ? pedal.pedalMount() : 0;
		Transform old = moduleTransforms.get(module);
		Direction face = face(module);
		int turn = turn(module);
		int x = module.getPos().x;
		int y = module.getPos().y;
		var key = old == null ? null : old.key();
		PanelBounds mountBounds = mountingBounds(module);
		if (key == null || key.bounds() != mountBounds || key.face() != face || key.turn() != turn || key.x() != x || key.y() != y || key.revision() != revision) {
			// Surface frame first, then the module's own orientation, so the module's local axes
			// map onto the chosen face.
			Matrix4f matrix = mountingSurface(module).matrix().mul(ModuleOrientation.matrix(module, turn, face));
			// The tiny Y lift keeps the module's base from sharing a plane with the panel surface
			// when drawn.
			Matrix4f render = new Matrix4f(matrix).translate(0f, 0.0001f, 0f);
			// Every module kind not listed here is drawn turned 180° about its render centre; the
			// listed kinds keep their model orientation.
			if (!(module instanceof TrackControlLeverModule) && !(module instanceof MachineModule pedal && pedal.kind.pedal()) && !(module instanceof SteeringWheelModule) && !(module instanceof GearLeverModule) && !(module instanceof AircraftLeverModule) && !(module instanceof FlightYokeModule) && !(module instanceof MonitorModule) && !(module instanceof KeyboardModule)) {
				float cx = ModuleOrientation.renderCenterX(module);
				float cz = ModuleOrientation.renderCenterZ(module);
				render.translate(cx, 0f, cz).rotateY(Mth.PI).translate(-cx, 0f, -cz);
			}
			old = new Transform(new TransformKey(mountBounds, face, turn, x, y, revision), matrix, render);
			moduleTransforms.put(module, old);
		}
		return old;
	}

	public Matrix4f moduleMatrix(Module module) {
		// Stable modules get a copy, so a caller that mutates the result (as `select` does with
		// `invert`) cannot corrupt the cache. The uncached path builds the frame from the panel's
		// current bounds through `surface`, not from the module's mounting bounds.
		return stableTransform(module) ? new Matrix4f(cachedTransform(module).matrix()) : surface(face(module)).matrix().mul(ModuleOrientation.matrix(module, turn(module), face(module)));
	}

	/**
	 * Does the same lift and 180° turn as `cachedTransform`, but applies the turn to every
	 * non-stable module. Stable modules use the cached render matrix, which skips the turn for the
	 * kinds excluded there.
	 */
	public void applyRenderTransform(Module module, PoseStack stack) {
		if (stableTransform(module)) {
			stack.mulPose(cachedTransform(module).renderMatrix());
			return;
		}
		stack.mulPose(moduleMatrix(module));
		stack.translate(0.0, 0.0001, 0.0);
		stack.rotateAround(Axis.YP.rotationDegrees(180f), ModuleOrientation.renderCenterX(module), 0f, ModuleOrientation.renderCenterZ(module));
	}

	@Override
	public void addModule(String name, Module module) {
		// A module without config is saved once, presumably so it has config data before being
		// added; this needs a level for registry access.
		if (module.getConfig() == null && level != null)
			module.saveData(new CompoundTag(), level.registryAccess());
		// `putIfAbsent` keeps a face or turn that is already recorded, so re-adding an existing
		// module does not reset its orientation.
		faces.putIfAbsent(module, placingFace);
		turns.putIfAbsent(module, placingTurn);
		if (module instanceof SteeringWheelModule) wheelSurfaces.putIfAbsent(module, bounds);
		super.addModule(name, module);
		cachedLightCandidates = null;
		if (!loadingModules) reconstructItems();
	}

	@Override
	public Module removeModule(String name) {
		Module module = super.removeModule(name);
		cachedLightCandidates = null;
		faces.remove(module);
		turns.remove(module);
		moduleTransforms.remove(module);
		wheelSurfaces.remove(module);
		changed();
		return module;
	}

	@Override
	public void clearModules() {
		super.clearModules();
		faces.clear();
		turns.clear();
		wheelSurfaces.clear();
		moduleTransforms.clear();
		cachedLightCandidates = null;
	}

	public boolean tryAddModule(String name, Module module) {
		// Fails on a duplicate name or on overlap or overflow at the module's current face and
		// turn. For a new module these are the placing defaults, because it is not in the maps
		// yet.
		if (modules.normalContainsKey(name) || !SeamedPlacement.fits(this, module, face(module), turn(module)))
			return false;
		addModule(name, module);
		return true;
	}

	public boolean collidesWithOther(Module module) {
		return SeamedPlacement.collides(this, module, face(module), turn(module));
	}

	public boolean place(ItemStack stack, BlockHitResult hit, Player player) {
		// Placement runs only on the server and only for items registered as module types.
		if (level == null || level.isClientSide || !ModuleType.isRegisteredModule(stack.getItem()))
			return false;
		var preview = preview(stack, hit, player);
		if (preview == null || !preview.valid())
			return false;
		// These must be set before `tryAddModule`. The new module has no map entry yet, so its fit
		// check and `addModule` both pick up the face and turn through the placing defaults.
		placingFace = preview.face();
		placingTurn = preview.turn();
		var module = preview.module();
		if (!init) {
			init();
			init = true;
		}
		ModulesNetwork network = getOrCreate();
		if (network == null)
			return false;
		// Asks the network for a name for this module; the same name becomes the key in the module
		// map and in the saved face and turn tags.
		String name = network.validateName(null, Module.ModuleInfo.fromModule(module, level.registryAccess()));
		if (!tryAddModule(name, module))
			return false;
		// After a pedal is placed, its stored pedal turn on the item is set back to 0, and the
		// inventory is marked changed so the client sees the new item data.
		if (module instanceof MachineModule pedal && pedal.kind.pedal()) {
			PlacementRotation.pedalTurn(stack, 0);
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
		if (!player.isCreative())
			stack.shrink(1);
		// A placed steering wheel clears the rotation settings stored on the stack, then syncs the
		// inventory the same way.
		if (module instanceof SteeringWheelModule) {
			PlacementRotation.reset(stack);
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
		changed();
		return true;
	}

	public record Placement(Module module, Direction face, int turn, boolean valid) {
	}

	public Placement preview(ItemStack stack, BlockHitResult hit, Player player) {
		if (!ModuleType.isRegisteredModule(stack.getItem()))
			return null;
		// When the ray also hits the panel body before any module, the body hit wins and the
		// selection is dropped. This lets a player aim past a module at the bare surface next to
		// it.
		var selected = select(player);
		if (selected != null) {
			Vec3 base = Vec3.atLowerCornerOf(worldPosition);
			Vec3 eye = SableSpace.localEye(this, player);
			Vec3 direction = hit.getLocation().subtract(eye);
			if (direction.lengthSqr() > 1e-10) {
				BlockHitResult bodyHit = bodyShape().clip(eye.subtract(base), eye.subtract(base).add(direction.normalize().scale(player.blockInteractionRange())), BlockPos.ZERO);
				if (bodyHit != null) {
					hit = new BlockHitResult(bodyHit.getLocation().add(base), bodyHit.getDirection(), worldPosition, bodyHit.isInside());
					selected = null;
				}
			}
		}
		Direction face = selected == null ? hit.getDirection() : face(selected);
		// The facing turn plus the player's rotation offset is masked to 0–3. For example, 3 + 2 =
		// 5 gives 5 & 3 = 1.
		int turn = (ModuleOrientation.facingPlayer(face, surface(face), SableSpace.localEye(this, player), hit.getLocation()) + PlacementRotation.offset(player)) & 3;
		// Hit point in face-local block units: x and z run along the face, and y is the distance
		// off it.
		Vec3 local = surface(face).toLocal(hit.getLocation().subtract(Vec3.atLowerCornerOf(worldPosition)));
		Module module = ModuleType.getTypeFromItem(stack.getItem()).create(0, 0);
		if (module instanceof TrackControlLeverModule lever) {
			lever.mirrored(TrackLeverPlacement.mirrored(stack));
			lever.loweringPixels(TrackLeverPlacement.lowering(stack));
		}
		if (module instanceof MonitorModule monitor)
			monitor.restoreItem(stack);
		if (module instanceof MachineModule pedal && pedal.kind.pedal())
			pedal.pedalMount(PlacementRotation.pedalTurn(stack));
		if (module instanceof SteeringWheelModule wheel) {
			// Steering wheels ignore the aimed turn and take their mount angles, shift and model
			// from the item stack instead.
			turn = 0;
			wheel.configureModel(PlacementRotation.model(stack));
			float[] angles = PlacementRotation.mount(stack);
			wheel.mount(angles[0], angles[1], angles[2]);
			float[] shift = PlacementRotation.shift(stack);
			wheel.shift(shift[0], shift[1], shift[2]);
		}
		boolean shaftMount = module instanceof SteeringWheelModule;
		FlatAABB area = ModuleOrientation.footprint(module, turn, 0, 0).getBounds();
		// Wheels place a 2×2 shaft centred on the aim. For example, local.x = 0.5 gives 8 px; 8 −
		// 1 = 7; 7 − 4 = 3. The square then covers 7–9, centred on 8.
		double width = shaftMount ? 2 : area.sizeX();
		double height = shaftMount ? 2 : area.sizeY();
		boolean orientedPedal = module instanceof MachineModule pedal && pedal.kind.pedal();
		double offsetX = shaftMount ? 4 : orientedPedal ? area.minX : (int) area.minX;
		double offsetY = shaftMount ? 4 : orientedPedal ? area.minY : (int) area.minY;
		// Non-pedals truncate the footprint offset to whole pixels before subtracting it. Pedals
		// keep a fractional footprint origin, so the offset is subtracted inside the floor. The
		// 1e-5 guards against floating-point error just below an integer.
		int rawX = orientedPedal ? (int) Math.floor((local.x * 16.0 - width / 2.0 - offsetX) + 1.0E-5) : (int) Math.floor(local.x * 16.0 - width / 2.0 + 1.0E-5) - (int) offsetX;
		int rawY = orientedPedal ? (int) Math.floor((local.z * 16.0 - height / 2.0 - offsetY) + 1.0E-5) : (int) Math.floor(local.z * 16.0 - height / 2.0 + 1.0E-5) - (int) offsetY;
		module.setPos(rawX, rawY);
		// Placement is allowed only when aiming at no module and the hit lies on the face plane,
		// within 0.002 blocks of it.
		boolean onSurface = selected == null && Math.abs(local.y) < 0.002;
		boolean valid = onSurface && SeamedPlacement.fits(this, module, face, turn);
		// If the aimed spot overflows or collides, the module is clamped to the nearest in-bounds
		// spot and checked again; it is not rejected outright.
		if (!valid && onSurface) {
			Vector2i size = size(face);
			int maxX = (int) Math.floor(size.x - width);
			int maxY = (int) Math.floor(size.y - height);
			if (orientedPedal) {
				// Pedal range: the footprint's min corner must not go below 0 and its max corner
				// must not pass the face size. No position is tried when the face is too small for
				// the footprint.
				int minPX = (int) Math.ceil(-offsetX - 1.0E-5), minPY = (int) Math.ceil(-offsetY - 1.0E-5);
				int maxPX = (int) Math.floor(size.x - area.maxX + 1.0E-5), maxPY = (int) Math.floor(size.y - area.maxY + 1.0E-5);
				if (minPX <= maxPX && minPY <= maxPY) {
					module.setPos(Math.clamp(rawX, minPX, maxPX), Math.clamp(rawY, minPY, maxPY));
					valid = SeamedPlacement.fits(this, module, face, turn);
				}
			} else if (maxX >= 0 && maxY >= 0) {
				// Clamps the footprint's min corner (position plus offset) into 0..size−width,
				// then converts back to the module position.
				module.setPos(Math.clamp(rawX + (int) offsetX, 0, maxX) - (int) offsetX, Math.clamp(rawY + (int) offsetY, 0, maxY) - (int) offsetY);
				valid = SeamedPlacement.fits(this, module, face, turn);
			}
		}
		return new Placement(module, face, turn, valid);
	}

	public boolean resize(Player player, Direction clickedFace) {
		// Resizing needs the FramedBlocks integration; it also needs server side and a player
		// allowed to build. Sneaking moves the clicked face inward, otherwise outward.
		if (!FramedBlocksCompat.available())
			return false;
		if (level == null || level.isClientSide || !player.mayBuild())
			return false;
		PanelBounds next = bounds.moveFace(clickedFace, player.isShiftKeyDown() ? -1 : 1);
		if (next.equals(bounds))
			return false;
		// New positions are computed into this map and only applied after every check passes, so a
		// failed resize leaves all modules untouched.
		Map<Module, Vector2i> positions = new IdentityHashMap<>();
		for (Module module : modules.values()) {
			// Wheels keep their position, because their frame comes from the bounds they were
			// mounted on, not from the panel bounds.
			if (module instanceof SteeringWheelModule) {
				positions.put(module, new Vector2i(module.getPos()));
				continue;
			}
			Vector2i faceSize = PanelSurface.size(face(module), next);
			Vector2d moduleSize = ModuleOrientation.size(module, turn(module));
			int maxX = (int) Math.floor(faceSize.x - moduleSize.x);
			int maxY = (int) Math.floor(faceSize.y - moduleSize.y);
			if (maxX < 0 || maxY < 0)
				return cannotResize(player);
			// The old anchor goes to block space through the current bounds and back into the new
			// bounds' frame. This keeps the module at the same world position while the face
			// origin moves, before rounding and clamping to the new face.
			Vec3 oldAnchor = surface(face(module)).toBlock(new Vec3(module.getPos().x / 16.0, 0.0, module.getPos().y / 16.0));
			Vec3 local = PanelSurface.of(face(module), next).toLocal(oldAnchor);
			if (module instanceof MachineModule pedal && pedal.kind.pedal()) {
				FlatAABB area = ModuleOrientation.footprint(module, turn(module), 0, 0).getBounds();
				int lowX = (int) Math.ceil(-area.minX - 1.0E-5), lowY = (int) Math.ceil(-area.minY - 1.0E-5);
				int highX = (int) Math.floor(faceSize.x - area.maxX + 1.0E-5), highY = (int) Math.floor(faceSize.y - area.maxY + 1.0E-5);
				if (lowX > highX || lowY > highY)
					return cannotResize(player);
				positions.put(module, new Vector2i(Math.clamp((int) Math.round(local.x * 16.0), lowX, highX), Math.clamp((int) Math.round(local.z * 16.0), lowY, highY)));
				continue;
			}
			positions.put(module, new Vector2i(Math.clamp((int) Math.round(local.x * 16.0), 0, maxX),
					Math.clamp((int) Math.round(local.z * 16.0), 0, maxY)));
		}
		ArrayList<Module> list = new ArrayList<>(modules.values());
		// Pairwise test of every module pair on the same face at its planned position against the
		// new bounds. Any overlap cancels the resize.
		for (int i = 0; i < list.size(); i++)
			for (int j = i + 1; j < list.size(); j++) {
				var a = list.get(i);
				var b = list.get(j);
				if (face(a) == face(b) && placementFootprint(a, positions.get(a).x, positions.get(a).y, next).collides(placementFootprint(b, positions.get(b).x, positions.get(b).y, next)))
					return cannotResize(player);
			}
		positions.forEach(Module::setPos);
		bounds = next;
		// Tells the remote graph the panel changed, since module positions and bounds have both
		// moved.
		if (level instanceof ServerLevel server)
			RemoteGraph.dirty(server);
		changed();
		return true;
	}

	private boolean cannotResize(Player player) {
		player.displayClientMessage(Component.translatable("message.dashpanels_ultra.no_space"), true);
		return false;
	}

	public Module select(Player player) {
		// The player's eye and look ray are moved into panel-local space, then into each module's
		// local space through the inverse of its matrix.
		Vec3 base = Vec3.atLowerCornerOf(worldPosition), from = SableSpace.localEye(this, player).subtract(base), to = from.add(SableSpace.localDirection(this, player).scale(player.blockInteractionRange()));
		Module selected = null;
		Vec3 location = null;
		double nearest = Double.POSITIVE_INFINITY;
		for (Module module : modules.values()) {
			var frame = mountingSurface(module);
			Matrix4f inverse = moduleMatrix(module).invert();
			Vec3 start = new Vec3(inverse.transformPosition(from.toVector3f()));
			Vec3 end = new Vec3(inverse.transformPosition(to.toVector3f()));
			BlockHitResult result = module.getVoxelShape().clip(start, end, BlockPos.ZERO);
			// Skips hits when the eye is behind the module's mounting surface, or when the hit
			// point lies below the module's base plane.
			if (result != null && !(frame.toLocal(from).y < -1.0E-4) && !(result.getLocation().y < -1.0E-4)) {
				// Distance is measured in module-local space, which is a valid nearest-hit measure
				// only while module matrices do not scale.
				double distance = start.distanceToSqr(result.getLocation());
				if (distance < nearest) {
					nearest = distance;
					selected = module;
					location = result.getLocation().add(module.getPos().x / 16.0, 0.0, module.getPos().y / 16.0);
				}
			}
		}
		// An empty name is passed when nothing is hit.
		setSelectedModule(player, location, selected == null ? "" : selected.getName());
		return selected;
	}

	/**
	 * Picks the module whose collision boxes contain the given hit point within 0.01 blocks.
	 * Containment is checked in each module's local frame.
	 */
	public Module select(Player player, BlockHitResult hit) {
		Vec3 base = Vec3.atLowerCornerOf(worldPosition), point = hit.getLocation().subtract(base), eye = SableSpace.localEye(this, player).subtract(base);
		Module selected = null;
		double best = Double.POSITIVE_INFINITY;
		for (Module module : modules.values()) {
			if (mountingSurface(module).toLocal(eye).y < -1.0E-4)
				continue;
			Vec3 local = new Vec3(moduleMatrix(module).invert().transformPosition(point.toVector3f()));
			var footprint = module.getShape().getBounds();
			boolean inside = local.x >= footprint.minX / 16.0 - 0.001 && local.x <= footprint.maxX / 16.0 + 0.001 && local.z >= footprint.minY / 16.0 - 0.001 && local.z <= footprint.maxY / 16.0 + 0.001;
			for (AABB box : module.getVoxelShape().toAabbs()) {
				double dx = Math.max(box.minX - local.x, Math.max(0.0, local.x - box.maxX));
				double dy = Math.max(box.minY - local.y, Math.max(0.0, local.y - box.maxY));
				double dz = Math.max(box.minZ - local.z, Math.max(0.0, local.z - box.maxZ));
				double distance = dx * dx + dy * dy + dz * dz;
				if (distance < 1.0E-4) {
					// Hits inside a module's footprint beat hits that only graze its boxes from
					// outside, because outside hits get a +1 penalty on the score.
					double score = distance + (inside ? 0 : 1);
					if (score < best) {
						best = score;
						selected = module;
					}
				}
			}
		}
		if (selected == null)
			return select(player);
		Vec3 local = new Vec3(moduleMatrix(selected).invert().transformPosition(point.toVector3f()));
		// Reported location is module-local plus the module's pixel position converted to blocks.
		setSelectedModule(player, local.add(selected.getPos().x / 16.0, 0.0, selected.getPos().y / 16.0), selected.getName());
		return selected;
	}

	public VoxelShape withModuleShapes(VoxelShape body) {
		// Signature covers the body shape and each module's matrix and boxes. Machine and
		// decoration shapes are hashed by object identity, so a rebuilt shape object changes the
		// signature even if it has the same boxes.
		int signature = body.toAabbs().hashCode();
		for (Module module : modules.values()) {
			signature = 31 * signature + moduleMatrix(module).hashCode();
			signature = 31 * signature + ((module instanceof MachineModule || module instanceof DecorationModule) ? System.identityHashCode(module.getVoxelShape()) : module.getVoxelShape().toAabbs().hashCode());
		}
		if (cachedBlockShape != null && signature == cachedShapeHash)
			return cachedBlockShape;
		VoxelShape result = body, otherModules = body;
		var orientedWheels = new ArrayList<PanelSelectionShape.WheelHit>();
		for (Module module : modules.values()) {
			Matrix4f matrix = moduleMatrix(module);
			// Steering wheels keep their rotated shape, are added exactly through
			// `WheelVoxelShape`, and are also kept in a list for hit tests by
			// `PanelSelectionShape`. They are left out of `otherModules`.
			if (module instanceof SteeringWheelModule) {
				orientedWheels.add(new PanelSelectionShape.WheelHit(matrix, module.getVoxelShape()));
				result = Shapes.joinUnoptimized(result, WheelVoxelShape.of(matrix, module.getVoxelShape()), BooleanOp.OR);
				continue;
			}
			for (AABB box : module.getVoxelShape().toAabbs()) {
				double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
				double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
				// Transforms all 8 corners of the box; bits 1, 2 and 4 of i choose max or min per
				// axis. For example, i = 5 picks maxX, minY, maxZ.
				for (int i = 0; i < 8; i++) {
					Vector3f v = matrix.transformPosition(new Vector3f((float) ((i & 1) == 0 ? box.minX : box.maxX), (float) ((i & 2) == 0 ? box.minY : box.maxY), (float) ((i & 4) == 0 ? box.minZ : box.maxZ)));
					minX = Math.min(minX, v.x); minY = Math.min(minY, v.y); minZ = Math.min(minZ, v.z);
					maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y); maxZ = Math.max(maxZ, v.z);
				}
				// The transformed bounds are snapped outward to the 1/16 grid, so a rotated box is
				// covered by an axis-aligned box a little larger than it.
				VoxelShape boxShape = Shapes.box(Math.floor(minX * 16.0) / 16.0, Math.floor(minY * 16.0) / 16.0, Math.floor(minZ * 16.0) / 16.0,
						Math.ceil(maxX * 16.0) / 16.0, Math.ceil(maxY * 16.0) / 16.0, Math.ceil(maxZ * 16.0) / 16.0);
				result = Shapes.joinUnoptimized(result, boxShape, BooleanOp.OR);
				otherModules = Shapes.joinUnoptimized(otherModules, boxShape, BooleanOp.OR);
			}
		}
		// Boxes are joined unoptimized in the loop and merged once here, which avoids
		// re-optimizing after every join.
		result = result.optimize();
		if (!orientedWheels.isEmpty())
			result = new PanelSelectionShape(result, otherModules, orientedWheels);
		cachedShapeHash = signature;
		cachedBlockShape = result;
		return result;
	}

	public void changed() {
		setChanged();
		// Only the server recompiles the module network, sends the block update to clients (flags
		// 3) and notifies neighbours of the change.
		if (level != null && !level.isClientSide) {
			if (getOrCreate() != null)
				getOrCreate().compileModules();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
			blockChanged();
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		CompoundTag faceTag = new CompoundTag();
		// Face, turn and wheel bounds are stored per module name, since the maps themselves are
		// keyed by module instance and cannot be written directly.
		modules.forEach((name, module) -> faceTag.putString(name, face(module).getName()));
		tag.put("ultra_faces", faceTag);
		CompoundTag turnTag = new CompoundTag();
		modules.forEach((name, module) -> turnTag.putInt(name, turn(module)));
		tag.put("ultra_turns", turnTag);
		tag.putIntArray("ultra_bounds", bounds.toArray());
		CompoundTag wheelTag = new CompoundTag();
		modules.forEach((name, module) -> { if (module instanceof SteeringWheelModule) wheelTag.putIntArray(name, mountingBounds(module).toArray()); });
		tag.put("ultra_wheel_surfaces", wheelTag);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		var oldTracks = new HashMap<String, TrackControlLeverModule>();
		var oldYokes = new HashMap<String, FlightYokeModule>();
		var oldWheels = new HashMap<String, SteeringWheelModule>();
		// On the client, the module instances about to be replaced are kept by name, so their
		// animation state can carry over to the freshly loaded modules.
		if (level != null && level.isClientSide) {
			modules.forEach((name, module) -> {
				if (module instanceof SteeringWheelModule wheel) oldWheels.put(name, wheel);
				if (module instanceof FlightYokeModule yoke) oldYokes.put(name, yoke);
				if (module instanceof TrackControlLeverModule lever) oldTracks.put(name, lever);
			});
		}
		// Cleared before the superclass load, which calls `addModule` for each module and refills
		// these maps with placing defaults. The real values are written further down.
		faces.clear();
		turns.clear();
		wheelSurfaces.clear();
		moduleTransforms.clear();
		cachedBlockShape = null;
		cachedLightCandidates = null;
		bodyShapeBounds = null;
		cachedBodyShape = null;
		loadingModules = true;
		// The finally block makes sure the loading flag is cleared even if the superclass load
		// throws.
		try { super.loadAdditional(tag, provider); }
		finally { loadingModules = false; }
		// Cleared again because `addModule` may have cached entries against the new modules during
		// loading.
		moduleTransforms.clear();
		cachedBlockShape = null;
		cachedLightCandidates = null;
		modules.forEach((name, module) -> {
			if (module instanceof SteeringWheelModule wheel && oldWheels.containsKey(name)) wheel.restoreAnimation(oldWheels.get(name));
			if (module instanceof FlightYokeModule yoke && oldYokes.containsKey(name)) yoke.restoreAnimation(oldYokes.get(name));
			if (module instanceof TrackControlLeverModule lever && oldTracks.containsKey(name)) lever.restoreAnimation(oldTracks.get(name));
		});
		// Without saved bounds, it falls back to the uniform inset from the block state, the same
		// as the constructor.
		bounds = PanelBounds.fromArray(tag.getIntArray("ultra_bounds"), PanelBounds.uniform(getBlockState().getValue(UltraPanelBlock.INSET)));
		CompoundTag faceTag = tag.getCompound("ultra_faces");
		CompoundTag turnTag = tag.getCompound("ultra_turns");
		CompoundTag wheelTag = tag.getCompound("ultra_wheel_surfaces");
		// Drops the wheel bounds `addModule` recorded during loading, which used the bounds from
		// before the load. Saved values replace them, and a missing entry defaults to the loaded
		// panel bounds.
		wheelSurfaces.clear();
		modules.forEach((name, module) -> {
			// An unknown or missing face name falls back to UP. A missing turn reads as 0, and any
			// stored turn is masked into 0–3.
			Direction face = Direction.byName(faceTag.getString(name));
			faces.put(module, face == null ? Direction.UP : face);
			turns.put(module, turnTag.getInt(name) & 3);
			if (module instanceof SteeringWheelModule) wheelSurfaces.put(module, PanelBounds.fromArray(wheelTag.getIntArray(name), bounds));
		});
		// Skipped during loading by `addModule`, so it runs once here after faces and turns are
		// restored.
		reconstructItems();
	}

	@Override
	public void onLoad() {
		// Pedals start released on the server.
		if (level != null && !level.isClientSide)
			for (Module module : modules.values())
				if (module instanceof MachineModule pedal && pedal.kind.pedal())
					pedal.signal(0);
		super.onLoad();
		if (level != null && !level.isClientSide)
			RemoteGraph.register(this);
	}

	/**
	 * Runs on both sides. Init happens once, and on the server the panel rejoins its network
	 * whenever it is not a member.
	 */
	public void tick(Level world, BlockPos pos, BlockState state) {
		if (!init) {
			init();
			init = true;
		}
		if (!world.isClientSide) {
			ModulesNetwork network = getOrCreate();
			if (network != null && !network.hasMember(this))
				network.addMember(this);
		}
		for (Module module : modules.values())
			module.tick(world, pos, state);
		LampLight.refresh(this);
		DbwCompat.tick(world, this);
		if (!world.isClientSide) {
			// Registers with the remote graph on every server tick, not only on load.
			RemoteGraph.register(this);
		}
	}

	@Override public void transformPanelClipping(PoseStack stack) {}
	public boolean canPlaceModuleOnSurface(Vec3 pos, Direction face) { return false; }
	/**
	 * Truncates toward zero into pixels, so negative positions round toward zero, not down.
	 */
	public Vector2i getPosForModule(Vec3 position){ return new Vector2i((int)(position.x*16), (int)(position.z*16)); }
	/**
	 * Reports the size of the face used by the last placement.
	 */
	@Override public Vector2i getContentArea(){ return size(placingFace); }
	@Override public void renderTransform(PoseStack stack) {}
	/**
	 * Applies the module matrix and the small lift, but never the 180° turn that
	 * `applyRenderTransform` adds.
	 */
	@Override public BiConsumer<Module, PoseStack> getIndividualModuleTransform() { return (module, stack) -> { stack.mulPose(moduleMatrix(module)); stack.translate(0.0, 0.0001, 0.0); }; }
}
