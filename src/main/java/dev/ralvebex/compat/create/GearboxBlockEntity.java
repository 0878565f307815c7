/*
 * Runs a Create split-shaft gearbox whose output ratio is recalculated every server tick from
 * panel controls and redstone. Each tick reads redstone gas above and brake below, resolves the
 * bound gear lever or named signal lever plus any pedals and track levers, and picks a mode and
 * gear. It then moves a controlled output rpm toward a throttle-scaled target and turns it into
 * the ratio returned for non-source faces. Bindings are stored as panel and module UUIDs and
 * looked up again on each use, so a panel that is not loaded simply reads as unbound. Settings
 * come in through configure and all state goes through write and read.
 */
package dev.ralvebex.compat.create;

import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import dev.ralvebex.gear.ClutchInterlocks;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.gear.GearMode;
import dev.ralvebex.gear.GearboxTarget;
import dev.ralvebex.gear.GearboxType;
import dev.ralvebex.gear.ShaftRotation;
import dev.ralvebex.gear.SignalGearLever;
import dev.ralvebex.gear.ThrottleLogic;
import dev.ralvebex.gear.TransmissionLogic;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.network.RemoteGraph;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import moth.boxxed.panels.api.network.ModulesNetworkMember;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class GearboxBlockEntity extends SplitShaftBlockEntity implements GearboxTarget {
    /**
     * Cap on stored pedal and track-lever bindings, enforced both when binding and when reading
     * saved data.
     */
    private static final int MAX_PEDALS = 64;

    private UUID panelId;
    private UUID leverId;
    private UUID pedalPanelId;
    private UUID pedalId;
    /**
     * Separate angle trackers for the input side and the ratio-scaled output side, chosen per face
     * in shaftAngle.
     */
    private final ShaftRotation inputRotation = new ShaftRotation();
    private final ShaftRotation outputRotation = new ShaftRotation();
    private int redstoneGas;
    private int redstoneBrake;
    private boolean redstoneGasConnected;
    /**
     * Block seen above on the last sample; a change of block type drops the gas connection latch.
     */
    private BlockState redstoneGasBlock;
    private UUID signalPanelId;
    private String signalLeverName = "";
    /**
     * Maps pedal or track-lever module id to its panel id; insertion order makes the first key the
     * oldest binding, which is the one evicted at the cap.
     */
    private final LinkedHashMap<UUID, UUID> pedalBindings = new LinkedHashMap<>();
    /**
     * Gear actually in mesh, which can differ from the selected target while a bound clutch is not
     * pressed.
     */
    private int engagedGear;
    /**
     * Set once a bound clutch has been pressed at least to 12; until then a driving gear gives
     * zero rpm and the lever shows a clutch warning.
     */
    private boolean clutchReady;
    /**
     * Set by a save-file read and cleared once a controller or its panel resolves; meanwhile the
     * saved mode and engaged gear are kept instead of falling to neutral.
     */
    private boolean reloadControl;
    private UUID clutchIdentity;
    private GearboxType gearboxType = GearboxType.SELECTOR;
    /**
     * Lever last handed to ClutchInterlocks, compared by identity so registration repeats only
     * when the resolved lever changes.
     */
    private GearLeverModule interlockedLever;

    /**
     * Faces other than the source follow the output tracker; the sampled speed is the kinetic
     * speed times that face's modifier, so output faces spin at speed times ratio.
     */
    public double shaftAngle(Direction face, double time) {
        return (hasSource() && face != getSourceFacing() ? outputRotation : inputRotation)
                .sample(time, getSpeed() * getRotationSpeedModifier(face));
    }

    public int redstoneGas() { return redstoneGas; }
    public int redstoneBrake() { return redstoneBrake; }
    public boolean hasRedstoneGas() { return redstoneGasConnected; }

    /**
     * Redstone wire reports its POWER property directly; any other block is asked for the signal
     * it gives in the given direction.
     */
    private int redstoneInput(final BlockPos position, final BlockState redstoneState, final Direction side) {
        return redstoneState.is(Blocks.REDSTONE_WIRE)
                ? redstoneState.getValue(RedStoneWireBlock.POWER)
                : level.getSignal(position, side);
    }

    /**
     * The gas connection is a latch: any wire, signal source or nonzero power above sets it, air
     * clears it, and a change of block type clears it before the new block is tested. A powered
     * block that later drops to 0 stays connected while it remains the same block.
     */
    private void sampleRedstone() {
        final var above = worldPosition.above();
        final var aboveState = level.getBlockState(above);
        final boolean wasConnected = redstoneGasConnected;
        if (redstoneGasBlock != null && redstoneGasBlock.getBlock() != aboveState.getBlock()) {
            redstoneGasConnected = false;
        }
        redstoneGasBlock = aboveState;
        redstoneGas = redstoneInput(above, aboveState, Direction.UP);
        final var below = worldPosition.below();
        redstoneBrake = redstoneInput(below, level.getBlockState(below), Direction.DOWN);
        if (aboveState.is(Blocks.REDSTONE_WIRE) || aboveState.isSignalSource() || redstoneGas > 0) {
            redstoneGasConnected = true;
        }
        if (aboveState.isAir()) {
            redstoneGasConnected = false;
        }
        // Only a change of the latch marks the entity dirty, since the power levels themselves are
        // not compared.
        if (wasConnected != redstoneGasConnected) {
            setChanged();
        }
    }

    /**
     * Gives back the module stored under signalLeverName on the signal panel only while
     * SignalGearLever still supports it; null on the client or when unbound.
     */
    public moth.boxxed.panels.api.module.Module signalLever() {
        if (!(level instanceof ServerLevel serverLevel) || signalPanelId == null) {
            return null;
        }
        final ModulesNetworkMember panel = RemoteGraph.resolve(serverLevel, signalPanelId);
        final moth.boxxed.panels.api.module.Module module = panel == null ? null
                : panel.getModules().normalGet(signalLeverName);
        return SignalGearLever.supported(module) ? module : null;
    }

    @Override
    public void bindSignalLever(final moth.boxxed.panels.api.module.Module lever) {
        if (!SignalGearLever.supported(lever) || lever.parentBlockEntity == null) {
            throw new IllegalArgumentException("Not an ordinary panel lever");
        }
        signalLeverName = lever.parentBlockEntity.getModules().entrySet().stream()
                .filter(entry -> entry.getValue() == lever)
                .map(entry -> entry.getKey())
                .findFirst()
                .orElseThrow();
        signalPanelId = RemoteGraph.id(lever.parentBlockEntity);
        panelId = null;
        leverId = null;
        registerInterlock();
        cooldown = 0;
        setChanged();
        sendData();
    }

    public GearboxType gearboxType() {
        return gearboxType;
    }

    private record TrackInput(int gas, int brake, boolean connected) {
    }

    /**
     * The last ratio is the reverse ratio, so the default six entries give five forward gears and
     * a reverse of .2.
     */
    public int gearCount() {
        return ratios.length - 1;
    }

    private float[] ratios = {.2f, .4f, .6f, .8f, 1f, .2f};
    private GearMode mode = GearMode.NEUTRAL;
    private int gear, cooldown;
    private float ratio;
    private float acceleration = 15;
    private float controlledRpm;

    public float controlledRpm() { return controlledRpm; }

    /**
     * Switching type resets rpm, the engaged gear and the shift cooldown so no gear from the old
     * type carries over.
     */
    public void cycleType() {
        gearboxType = gearboxType.next();
        controlledRpm = 0; engagedGear = 0; cooldown = 0; registerInterlock(); setChanged(); sendData();
    }

    /**
     * Runs every tick: the current lever is always re-configured with type and gear count, but
     * interlock registration changes only when the resolved lever differs from interlockedLever.
     */
    private void registerInterlock() {
        final var owner = lever();
        if (owner != null) {
            owner.configureTransmission(gearboxType, gearCount());
        }
        if (owner == interlockedLever) {
            return;
        }
        interlockedLever = owner;
        if (owner == null) {
            ClutchInterlocks.remove(this);
            return;
        }

        // The callbacks reach this entity only through a WeakReference and treat a collected or
        // removed entity as having no clutch.
        final var stored = new WeakReference<GearboxBlockEntity>(this);
        // The first callback is true when no clutch is bound or it is pressed to 12 or more; the
        // second only when a clutch is bound and pressed that far.
        ClutchInterlocks.register(this, owner, () -> {
            final var candidate = stored.get();
            if (candidate == null || candidate.isRemoved()) {
                return true;
            }
            final var clutch = candidate.pedal(PedalMode.CLUTCH);
            return clutch == null || clutch.getAnalog() >= 12;
        }, () -> {
            final var candidate = stored.get();
            if (candidate == null || candidate.isRemoved()) {
                return false;
            }
            final var clutch = candidate.pedal(PedalMode.CLUTCH);
            return clutch != null && clutch.getAnalog() >= 12;
        });
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            registerInterlock();
        }
    }

    /**
     * Accepts pedal-kind modules and track control levers whose id matches; null when not on a
     * server or the panel does not resolve.
     */
    private MachineModule resolvePedal(final UUID boundPanel, final UUID boundId) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        final var panel = RemoteGraph.resolve(serverLevel, boundPanel);
        if (panel != null) {
            for (final var candidate : panel.getModules().values())
                if (candidate instanceof MachineModule machine
                        && (machine.kind.pedal() || machine instanceof TrackControlLeverModule)
                        && machine.id().equals(boundId)) {
                    return machine;
                }
        }
        return null;
    }

    /**
     * For gas and brake the last matching binding wins; for the clutch the most pressed one wins,
     * with ties kept by the earlier binding. Track levers are skipped because they are not pedal
     * kind.
     */
    public MachineModule pedal(final PedalMode role) {
        MachineModule selected = null;
        for (final var entry : pedalBindings.entrySet()) {
            final var resolved = resolvePedal(entry.getValue(), entry.getKey());
            if (resolved != null && resolved.kind.pedal() && resolved.pedalMode() == role
                    && (selected == null || role != PedalMode.CLUTCH
                    || resolved.getAnalog() > selected.getAnalog())) {
                selected = resolved;
            }
        }
        return selected;
    }

    private boolean clutchBound() {
        for (final var entry : pedalBindings.entrySet()) {
            final var resolved = resolvePedal(entry.getValue(), entry.getKey());
            if (resolved != null && resolved.kind.pedal() && resolved.pedalMode() == PedalMode.CLUTCH) {
                return true;
            }
        }
        return false;
    }

    private static final TrackInput NO_TRACK_INPUT = new TrackInput(0, 0, false);

    private static final TrackInput NEUTRAL_TRACK_INPUT = new TrackInput(0, 0, true);

    /**
     * Each throttle-brake track lever adds its position: positive values feed gas, negative feed
     * brake, taking the maximum of each. Levers at 7 and -3 give gas 7 and brake 3; no such lever
     * gives NO_TRACK_INPUT, which leaves throttle at its default.
     */
    private TrackInput trackInput() {
        int gas = 0;
        int brake = 0;
        var connected = false;
        for (var entry : pedalBindings.entrySet()) {
            if (resolvePedal(entry.getValue(), entry.getKey()) instanceof TrackControlLeverModule track
                    && track.throttleBrake()) {
                connected = true;
                final int position = track.getAnalog();
                gas = Math.max(gas, position);
                brake = Math.max(brake, -position);
            }
        }
        if (!connected) {
            return NO_TRACK_INPUT;
        }
        if (gas == 0 && brake == 0) {
            return NEUTRAL_TRACK_INPUT;
        }
        return new TrackInput(gas, brake, true);
    }

    public GearboxBlockEntity(final BlockPos position, final BlockState state) {
        super(CreateGearbox.ENTITY.get(), position, state);
    }

    public int selectedGear() { return gear; }
    public float ratio() { return ratio; }
    @Override
    public void bindLever(GearLeverModule lever) {
        signalPanelId = null;
        signalLeverName = "";
        panelId = RemoteGraph.id(lever.parentBlockEntity);
        leverId = lever.id();
        registerInterlock();
        cooldown = 0;
        setChanged();
        sendData();
    }

    @Override
    public void bindPedal(MachineModule pedal) {
        // Track control levers are allowed even though they are not pedal kind.
        if (!pedal.kind.pedal() && !(pedal instanceof TrackControlLeverModule)) {
            throw new IllegalArgumentException("Not a drive input");
        }
        // pedalPanelId and pedalId keep only the most recent binding, used by pedal() and
        // settings.
        pedalPanelId = RemoteGraph.id(pedal.parentBlockEntity);
        pedalId = pedal.id();
        // At the cap a new id evicts the oldest binding; rebinding an existing id keeps its place
        // in the order.
        if (pedalBindings.size() >= MAX_PEDALS && !pedalBindings.containsKey(pedalId)) {
            pedalBindings.remove(pedalBindings.keySet().iterator().next());
        }
        pedalBindings.put(pedalId, pedalPanelId);
        // A newly bound clutch must be pressed once before any gear drives.
        if (pedal.pedalMode() == PedalMode.CLUTCH) {
            clutchReady = false;
        }
        controlledRpm = 0;
        registerInterlock();
        setChanged();
        sendData();
    }

    /**
     * Resolves just the last bound pedal; unlike resolvePedal it rejects track levers.
     */
    public MachineModule pedal() {
        if (!(level instanceof ServerLevel serverLevel) || pedalPanelId == null || pedalId == null) {
            return null;
        }
        final var panel = RemoteGraph.resolve(serverLevel, pedalPanelId);
        if (panel != null) {
            for (final var candidate : panel.getModules().values())
                if (candidate instanceof MachineModule machine && machine.kind.pedal() && machine.id().equals(pedalId)) {
                    return machine;
                }
        }
        return null;
    }
    public float acceleration() { return acceleration; }

    /**
     * Looks the gear lever up by id on its bound panel; null on the client, when unbound, or when
     * the panel or lever is missing.
     */
    public GearLeverModule lever() {
        if (!(level instanceof ServerLevel serverLevel) || panelId == null || leverId == null) {
            return null;
        }
        final var panel = RemoteGraph.resolve(serverLevel, panelId);
        if (panel == null) {
            return null;
        }
        for (final var module : panel.getModules().values()) {
            if (module instanceof GearLeverModule lever && lever.id().equals(leverId)) {
                return lever;
            }
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level.isClientSide) {
            return;
        }
        sampleRedstone();
        registerInterlock();
        final var owner = lever();
        final var signalLever = signalLever();
        final int signalLevel = signalLever == null ? 0 : SignalGearLever.value(signalLever);
        final var signalClutch = pedal(PedalMode.CLUTCH);
        // With a clutch bound, a signal lever changes mode or gear only while that clutch is
        // pressed to 12 or more.
        final var signalEngaged = signalClutch == null || signalClutch.getAnalog() >= 12;
        final var configuredController = panelId != null && leverId != null
                || signalPanelId != null && !signalLeverName.isEmpty();
        final var sourceLoaded = level instanceof ServerLevel serverLevel
                && (panelId != null && RemoteGraph.resolve(serverLevel, panelId) != null
                || signalPanelId != null && RemoteGraph.resolve(serverLevel, signalPanelId) != null);
        if (owner != null || signalLever != null || sourceLoaded) {
            reloadControl = false;
        }
        final var preserved = reloadControl && configuredController;
        // A signal lever takes priority over a gear lever; with neither resolved the mode falls to
        // NEUTRAL unless the saved control is being preserved.
        final var targetMode = signalLever != null ? signalEngaged
                ? SignalGearLever.mode(signalLevel) : mode
                : owner == null ? preserved ? mode : GearMode.NEUTRAL : owner.mode();
        final var changed = targetMode != mode;
        if (changed) {
            mode = targetMode;
            cooldown = 0;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        final var gasBound = pedal(PedalMode.GAS);
        final var brakeBound = pedal(PedalMode.BRAKE);
        final var trackInput = trackInput();
        final int effectiveBrake = Math.max(redstoneBrake, trackInput.brake());
        // With no gas pedal, no redstone gas connection and no track lever, throttle is full.
        // Otherwise the largest input is scaled to 0..1: redstone 6 and a pedal at 9 give 9/15 =
        // 0.6.
        final float throttle = gasBound == null && !redstoneGasConnected && !trackInput.connected() ? 1
                : Math.max(trackInput.gas(), Math.max(redstoneGas, gasBound == null ? 0 : gasBound.getAnalog())) / 15f;
        int target = gear;
        final boolean automatic = gearboxType == GearboxType.SELECTOR && mode == GearMode.AUTOMATIC;
        final float reverseDemand = automatic && brakeBound != null ? brakeBound.getAnalog() / 15f : 0;
        // Non-selector types take a gear directly from the signal lever, the gear lever's manual
        // gear, or the preserved engaged gear.
        if (gearboxType != GearboxType.SELECTOR) {
            target = signalLever != null ? signalEngaged
                    ? SignalGearLever.gear(signalLevel, gearCount()) : engagedGear
                    : owner == null ? preserved ? engagedGear : 0 : owner.manualGear();
        } else if (mode == GearMode.NEUTRAL || mode == GearMode.FIRST
                || mode == GearMode.REVERSE || changed || cooldown == 0 && (hasSource() || automatic)) {
            target = changed && mode == GearMode.DRIVE ? Math.min(4, gearCount())
                    : changed && automatic ? 1
                    : automatic ? TransmissionLogic.automaticGear(
                    gear, controlledRpm, getSpeed(), throttle, ratios)
                    : TransmissionLogic.nextGear(mode, gear, Math.abs(getSpeed()), gearCount());
            cooldown = 20;
        }
        // In automatic any brake pedal press selects reverse.
        if (reverseDemand > 0) {
            target = -1;
        }
        final var clutch = pedal(PedalMode.CLUTCH);
        if (clutch != null && !clutch.id().equals(clutchIdentity)) {
            clutchIdentity = clutch.id();
        }
        final var disengaged = clutch != null && clutch.getAnalog() >= 12;
        // The first press to 12 or more latches clutchReady, and the warning is cleared only when
        // the interlock permits.
        if (disengaged) { if (!clutchReady) { clutchReady = true; setChanged(); } if (owner != null && ClutchInterlocks.permits(owner)) owner.clutchWarning(false); }
        if (clutch == null) {
            // With no bindings at all the remembered clutch and its ready flag are forgotten.
            if (pedalBindings.isEmpty()) {
                clutchIdentity = null;
                clutchReady = false;
            }
            if (owner != null && ClutchInterlocks.permits(owner)) owner.clutchWarning(false);
        }
        if (clutch != null && !clutchReady && owner != null) owner.clutchWarning(true);
        // Without a gear lever, a non-automatic shift to a nonzero gear needs the clutch pressed;
        // otherwise the previous engaged gear stays.
        if (!automatic && clutch != null && !disengaged && target != 0 && owner == null) {
            target = engagedGear;
        } else engagedGear = target;
        target = engagedGear;
        target = Math.clamp(target, -1, gearCount());
        // Neutral is ratio 0, reverse is the negated last ratio, and gear n uses ratios[n - 1];
        // with the defaults gear 3 gives .6 and reverse gives -.2.
        var wantedRatio = target == 0 ? 0 : target < 0 ? -ratios[gearCount()] : ratios[target - 1];
        // While the clutch is pressed the rpm only decays through neutralStep, and the ratio is
        // whatever reproduces that rpm at the input speed.
        if (target != 0 && disengaged) {
            controlledRpm = ThrottleLogic.neutralStep(
                    controlledRpm, effectiveBrake / 15f, acceleration);
            wantedRatio = Math.abs(getSpeed()) < 1e-3 ? 0 : controlledRpm / getSpeed();
        } else if (target == 0) {
            controlledRpm = ThrottleLogic.neutralStep(
                    controlledRpm, Math.max(effectiveBrake, brakeBound == null ? 0 : brakeBound.getAnalog())
                            / 15f, acceleration);
            wantedRatio = Math.abs(getSpeed()) < 1e-3 ? 0 : controlledRpm / getSpeed();
        } else {
            // The target rpm is capped at input speed times the gear's ratio, or the reverse ratio
            // when reversing. Manual gear 2 at speed 64 and throttle .6 wants 64 x .4 x .6 = 15.36
            // under a cap of 25.6; automatic uses the fastest ratio, 64 x 1 x .6 = 38.4, clamped
            // to 25.6.
            final float reference = getSpeed();
            float fastest = 0;
            for (int index = 0; index < gearCount(); index++) fastest = Math.max(fastest, ratios[index]);
            final float ceiling = Math.abs(reference)
                    * (reverseDemand > 0 ? ratios[gearCount()] : Math.abs(wantedRatio));
            float desiredRpm = reverseDemand > 0 ? -reference * ratios[gearCount()] * reverseDemand
                    : reference * (automatic ? fastest : wantedRatio) * throttle;
            desiredRpm = Math.clamp(desiredRpm, -ceiling, ceiling);
            // A partly pressed clutch scales the target: an analog of 6 keeps 1 - 6/15 = 0.6 of
            // it.
            if (clutch != null) desiredRpm *= 1 - clutch.getAnalog() / 15f;
            // Any brake input replaces acceleration with neutralStep decay.
            controlledRpm = effectiveBrake > 0 ? ThrottleLogic.neutralStep(
                    controlledRpm, effectiveBrake / 15f, acceleration)
                    : ThrottleLogic.controlledStep(controlledRpm, desiredRpm, acceleration);
            if (Math.abs(reference) < 1e-3 || clutch != null && !clutchReady) controlledRpm = 0;
            // The applied ratio is rpm divided by input speed, so 15.36 rpm at speed 64 becomes
            // .24; a speed near zero gives ratio 0 to avoid dividing by it.
            wantedRatio = Math.abs(reference) < 1e-3 ? 0 : controlledRpm / reference;
        }
        if (!TransmissionLogic.canDrive(getSpeed())) {
            controlledRpm = 0; wantedRatio = 0;
        }
        // Gear and ratio are assigned between detaching and reattaching the kinetics so the
        // network sees the new modifier, and only when one of them changed.
        if (target != gear || wantedRatio != ratio) {
            final int committedGear = target;
            final float committedRatio = wantedRatio;
            KineticRefresh.run(() -> {
                detachKinetics();
                gear = committedGear;
                ratio = committedRatio;
                attachKinetics();
            });
            setChanged();
            sendData();
        }
        if (owner != null) {
            owner.feedback(gear);
        }
    }

    @Override
    public float getRotationSpeedModifier(Direction face) {
        return hasSource() && face != getSourceFacing() ? ratio : 1;
    }

    @Override
    public CompoundTag settings() { var tag = new CompoundTag(); var values = new ListTag(); for (float value : ratios) values.add(FloatTag.valueOf(value)); tag.put("ratios", values); tag.putInt("gear_count", gearCount()); tag.putString("gearbox_type", gearboxType.id()); tag.putBoolean("pedal_connected", pedalId != null); tag.putFloat("acceleration",acceleration); return tag; }

    @Override
    public boolean configure(CompoundTag tag) {
        var values = tag.getList("ratios", Tag.TAG_FLOAT);
        int count = tag.contains("gear_count") ? tag.getInt("gear_count") : values.size() - 1;
        if (count < 3 || count > 12 || values.size() != count + 1) return false;
        for (int i = 0; i < values.size(); i++) if (!TransmissionLogic.validRatio(values.getFloat(i))) return false;
        if (tag.contains("gearbox_type") && Arrays.stream(GearboxType.values()).noneMatch(type -> type.id().equals(tag.getString("gearbox_type")))) return false;
        // A missing acceleration keeps the current value but still has to pass validAcceleration.
        var nextAcceleration=tag.contains("acceleration")?tag.getFloat("acceleration"):acceleration;
        if (!ThrottleLogic.validAcceleration(nextAcceleration)) return false;
        var next = new float[count + 1];
        for (int i = 0; i < next.length; i++) next[i] = values.getFloat(i);
        ratios=next;
        if (tag.contains("gearbox_type")) gearboxType = GearboxType.read(tag.getString("gearbox_type"));
        acceleration=nextAcceleration; cooldown=0; registerInterlock(); setChanged(); sendData();
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider lookup, boolean packet) {
        super.write(tag, lookup, packet); tag.putBoolean("redstone_gas_connected", redstoneGasConnected);
        if (panelId != null) tag.putUUID("lever_panel", panelId);
        if (leverId != null) tag.putUUID("lever_id", leverId);
        if (signalPanelId != null) { tag.putUUID("signal_lever_panel", signalPanelId); tag.putString("signal_lever_name", signalLeverName); }
        if (pedalPanelId != null) tag.putUUID("pedal_panel", pedalPanelId);
        if (pedalId != null) tag.putUUID("pedal_id", pedalId);
        tag.putFloat("acceleration", acceleration); tag.putFloat("controlled_rpm", controlledRpm);
        var pedals = new ListTag();
        for (var entry : pedalBindings.entrySet()) { var binding = new CompoundTag(); binding.putUUID("id", entry.getKey()); binding.putUUID("panel", entry.getValue()); pedals.add(binding); }
        tag.put("pedals", pedals);
        tag.putInt("engaged_gear", engagedGear);
        tag.putBoolean("clutch_ready", clutchReady);
        if (clutchIdentity != null) {
            tag.putUUID("clutch_identity", clutchIdentity);
        }
        tag.put("ratios", settings().get("ratios")); tag.putString("gearbox_type", gearboxType.id()); tag.putString("mode", mode.id()); tag.putInt("selected_gear", gear);
        tag.putFloat("ratio", ratio);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider lookup, boolean packet) {
        super.read(tag, lookup, packet);
        redstoneGasConnected = tag.getBoolean("redstone_gas_connected");
        // Clearing the remembered block skips the type-change test on the next sample, so the
        // saved connection flag survives unless the block above is air.
        redstoneGasBlock = null;
        panelId = tag.hasUUID("lever_panel") ? tag.getUUID("lever_panel") : null;
        leverId = tag.hasUUID("lever_id") ? tag.getUUID("lever_id") : null;
        signalPanelId = tag.hasUUID("signal_lever_panel")
                ? tag.getUUID("signal_lever_panel") : null;
        signalLeverName = tag.getString("signal_lever_name");
        pedalPanelId = tag.hasUUID("pedal_panel") ? tag.getUUID("pedal_panel") : null;
        pedalId = tag.hasUUID("pedal_id") ? tag.getUUID("pedal_id") : null;
        pedalBindings.clear();
        for (var value : tag.getList("pedals", Tag.TAG_COMPOUND)) {
            var binding = (CompoundTag) value;
            // Entries missing either UUID are skipped, and at most MAX_PEDALS are kept.
            if (binding.hasUUID("id") && binding.hasUUID("panel") && pedalBindings.size() < MAX_PEDALS) {
                pedalBindings.put(binding.getUUID("id"), binding.getUUID("panel"));
            }
        }
        // When the pedals list gives nothing, the single stored pedal becomes the only binding.
        if (pedalBindings.isEmpty() && pedalId != null && pedalPanelId != null) {
            pedalBindings.put(pedalId, pedalPanelId);
        }
        if (tag.contains("acceleration") && ThrottleLogic.validAcceleration(tag.getFloat("acceleration")))
            acceleration = tag.getFloat("acceleration");
        controlledRpm = Float.isFinite(tag.getFloat("controlled_rpm")) ? tag.getFloat("controlled_rpm") : 0;
        // 4 to 13 stored ratios matches configure's range of 3 to 12 gears plus reverse; an
        // invalid list keeps the current ratios.
        var stored = tag.getList("ratios", Tag.TAG_FLOAT); var valid = stored.size() >= 4 && stored.size() <= 13;
        for (int i = 0; i < stored.size(); i++) valid &= TransmissionLogic.validRatio(stored.getFloat(i));
        if (valid) { ratios = new float[stored.size()]; for (int i = 0; i < ratios.length; i++) ratios[i] = stored.getFloat(i); }
        gearboxType = GearboxType.read(tag.getString("gearbox_type"));
        engagedGear = Math.clamp(tag.getInt("engaged_gear"), -1, gearCount());
        mode = GearMode.from(tag.getString("mode")); gear = Math.clamp(tag.getInt("selected_gear"), -1, gearCount());
        ratio = Float.isFinite(tag.getFloat("ratio")) ? tag.getFloat("ratio") : 0;
        // Without a stored flag the clutch counts as ready when either saved gear is nonzero.
        clutchReady = tag.contains("clutch_ready") ? tag.getBoolean("clutch_ready")
                : engagedGear != 0 || gear != 0;
        clutchIdentity = tag.hasUUID("clutch_identity") ? tag.getUUID("clutch_identity") : null;
        // Only a save-file read, not a network packet, arms the preserved control state.
        if (!packet) {
            reloadControl = true;
        }
    }
}
