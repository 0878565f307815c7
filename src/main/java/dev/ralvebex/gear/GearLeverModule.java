/*
 * Models a dashboard gear lever as a panel module that publishes its state as analog outputs, Lua
 * methods and saved NBT, and animates its tilt on the client. In SELECTOR gearboxes the lever
 * holds a GearMode and reports a gear supplied through feedback. In SEQUENTIAL and H_PATTERN
 * gearboxes it holds manualGear, from -1 for reverse up to gearCount. On the server, mode and gear
 * changes must pass ClutchInterlocks.permits, and a refusal raises the clutch warning. Accepted
 * changes call changed() so the parent panel is marked dirty. writeStatus and acceptStatus use the
 * same keys that saveData and loadData also read and write.
 */
package dev.ralvebex.gear;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.client.GearModels;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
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

public final class GearLeverModule extends moth.boxxed.panels.api.module.Module
        implements IInput, IMultiInput, IModuleLuaObject {
    private UUID id = UUID.randomUUID();
    private GearMode mode = GearMode.NEUTRAL;
    private int gear;
    private GearboxType gearboxType = GearboxType.SELECTOR;
    private int gearCount = 5;
    private int manualGear;
    /**
     * Signed countdown in client ticks that sets the sequential lever's brief tilt: a manual shift
     * sets it to ±6, and tick moves it one step toward zero, e.g. an upshift from 2 to 3 tilts the
     * lever forward for six ticks.
     */
    private int shiftPulse;
    private double cursorX;
    private double cursorY;
    /**
     * Cleared by configureTransmission and selectManualGear and reported by hasCursor, so a stored
     * cursor position counts only until the next shift or transmission change.
     */
    private boolean cursorValid;
    /**
     * Tilt angles in degrees; the previous pair is copied from the current pair at the start of
     * every client tick, before the current pair is eased.
     */
    public float previousTiltX, previousTiltZ, tiltX, tiltZ;
    private double slackX;
    private double slackY;
    private boolean needsClutch;
    private final AnalogResult gearOutput = () -> gearboxType == GearboxType.SELECTOR ? gear : manualGear;
    /**
     * Reads 15 when the mode is REVERSE or the reported gear is negative; otherwise 0.
     */
    private final AnalogResult reverseOutput = () -> mode != GearMode.REVERSE && gear >= 0 ? 0 : 15;
    private final AnalogResult neutralOutput = () -> mode == GearMode.NEUTRAL ? 15 : 0;
    private static final String[] MODE_NAMES = {"N", "L", "H", "R", "A"};
    private static final String[] GEAR_NAMES = new String[12];
    /**
     * In a manual gearbox, reverse (-1) reads 0 here, while getAnalog reports 15 for it.
     */
    private final AnalogResult selectedOutput = () -> gearboxType == GearboxType.SELECTOR
            ? getAnalog() : Math.max(0, manualGear);
    private final AnalogResult modeOutput = () -> gearboxType == GearboxType.SELECTOR ? selectedSignal() : 0;
    /**
     * One output per GearMode in ordinal order, which matches MODE_NAMES: N, L, H, R, A.
     */
    private final AnalogResult[] modeSignals = makeModeSignals();
    /**
     * Index i carries the signal for manual gear i + 1, so index 0 is gear_1.
     */
    private final AnalogResult[] gearSignals = makeGearSignals();

    static {
        for (int i = 0; i < 12; i++) GEAR_NAMES[i] = "gear_" + (i + 1);
    }

    public boolean hasCursor() { return cursorValid; }
    public void cursor(double x, double y) { cursorX = x; cursorY = y; cursorValid = true; }
    public double cursorX() { return cursorX; }
    public double cursorY() { return cursorY; }
    public GearboxType gearboxType() { return gearboxType; }
    public int gearCount() { return gearCount; }
    public int manualGear() { return manualGear; }

    /** Applies state written by writeStatus. */
    public void acceptStatus(CompoundTag row) {
        gearboxType = GearboxType.read(row.getString("gearbox_type"));
        gearCount = GearLayout.count(row.getInt("gear_count"));
        // The clamp uses the gear count just read, so a stored 7 with a count of 5 becomes 5.
        var next = Math.clamp(row.getInt("manual_gear"), -1, gearCount);
        // A changed manual gear starts the shift animation, e.g. 2 to 1 sets the pulse to -6;
        // unlike the setters, this method never calls changed().
        if (next != manualGear) shiftPulse = Integer.signum(next - manualGear) * 6;
        manualGear = next;
        mode = GearMode.from(row.getString("gear_mode"));
        gear = row.getInt("gear");
        needsClutch = row.getBoolean("clutch_warning");
    }

    public void configureTransmission(GearboxType type, int count) {
        count = GearLayout.count(count);
        // Returns early when nothing differs, so an identical request neither drops the cursor nor
        // dirties the panel.
        if (type == gearboxType && gearCount == count) return;
        cursorValid = false;
        // Switching gearbox style resets to neutral, because manual gear and selector mode mean
        // different things in each style.
        if (type != gearboxType) { mode = GearMode.NEUTRAL; manualGear = 0; }
        gearboxType = type;
        gearCount = count;
        // Shrinking the count below the engaged gear drops to neutral, e.g. gear 6 with a new
        // count of 5.
        if (manualGear > count) { manualGear = 0; mode = GearMode.NEUTRAL; }
        changed();
    }

    /**
     * Returns true if the lever is already in that gear or the shift succeeds. Selector gearboxes
     * and values outside -1..gearCount are refused.
     */
    public boolean selectManualGear(int next) {
        if (gearboxType == GearboxType.SELECTOR || next < -1 || next > gearCount) return false;
        if (next == manualGear) return true;
        // H-pattern shifts pass through neutral: 3 to 4 is refused, but 3 to 0 and then 0 to 4 are
        // allowed.
        if (gearboxType == GearboxType.H_PATTERN && manualGear != 0 && next != 0) return false;
        // Sequential shifts move one step or to neutral: 2 to 3 and 4 to 0 pass, 2 to 4 is
        // refused.
        if (gearboxType == GearboxType.SEQUENTIAL && Math.abs(next - manualGear) != 1 && next != 0) return false;
        // The interlock is checked only on the server. A refusal raises the clutch warning and
        // keeps the gear.
        if (parentBlockEntity != null && parentBlockEntity.getLevel() != null
                && !parentBlockEntity.getLevel().isClientSide
                && !ClutchInterlocks.permits(this)) { clutchWarning(true); return false; }
        shiftPulse = Integer.signum(next - manualGear) * 6;
        manualGear = next;
        cursorValid = false;
        // Keeps mode in step with the manual gear, so the neutral and reverse outputs work in
        // every gearbox style.
        mode = next == 0 ? GearMode.NEUTRAL : next < 0 ? GearMode.REVERSE : GearMode.FIRST;
        needsClutch = false;
        changed();
        return true;
    }

    /**
     * Moves at most one gear whatever the size of delta. A delta of 0 reselects the current gear
     * and returns true without any change.
     */
    public boolean shift(int delta) { return selectManualGear(manualGear + Integer.signum(delta)); }

    public void writeStatus(CompoundTag row) {
        row.putString("gear_mode", mode.id());
        row.putInt("gear", gear);
        row.putBoolean("clutch_warning", needsClutch);
        row.putString("gearbox_type", gearboxType.id());
        row.putInt("gear_count", gearCount);
        row.putInt("manual_gear", manualGear);
    }

    public double slackX() { return slackX; }
    public double slackY() { return slackY; }

    public void cursorSlack(double x, double y) { slackX = x; slackY = y; }

    public GearLeverModule(int x, int y) { super(DashPanelsUltra.GEAR_LEVER_TYPE.get(), x, y); }

    public boolean needsClutch() { return needsClutch; }

    /**
     * Calls changed() only when the flag actually flips.
     */
    public void clutchWarning(boolean value) {
        if (needsClutch != value) { needsClutch = value; changed(); }
    }

    public UUID id() { return id; }

    public GearMode mode() { return mode; }

    public int gear() { return gear; }

    @Override
    public void getMethods(java.util.function.BiConsumer<String, ReturnMethod<?>> out) {
        out.accept("getGearCount", args -> gearCount);
        out.accept("getGearboxType", args -> gearboxType.id());
        out.accept("shiftUp", args -> args.count() == 0 && gearboxType != GearboxType.SELECTOR && shift(1));
        out.accept("shiftDown", args -> args.count() == 0 && gearboxType != GearboxType.SELECTOR && shift(-1));
        out.accept("getGear", args -> gear());
        out.accept("getMode", args -> mode().id());
        out.accept("setMode", args -> {
            if (args.count() != 1 || !(args.get(0) instanceof String text)) return false;
            GearMode next = switch (text.toUpperCase(Locale.ROOT)) {
                case "N", "NEUTRAL" -> GearMode.NEUTRAL;
                case "L", "FIRST", "LOW" -> GearMode.FIRST;
                case "H", "DRIVE", "HIGH" -> GearMode.DRIVE;
                case "R", "REVERSE" -> GearMode.REVERSE;
                case "A", "AUTOMATIC" -> GearMode.AUTOMATIC;
                default -> null;
            };
            if (next == null) return false;
            setMode(next);
            // Reports whether the lever ended in the requested mode. A blocked change returns
            // false, e.g. FIRST to REVERSE in a selector without passing neutral.
            return mode == next;
        });
    }

    public void setMode(GearMode next) {
        commitMode(next, false);
    }

    /** With capturedPermission set, skips the clutch interlock check and the neutral-first rule. */
    void commitMode(GearMode next, boolean capturedPermission) {
        // Manual gearboxes act only on NEUTRAL, which becomes a shift to gear 0; every other mode
        // is ignored.
        if (gearboxType != GearboxType.SELECTOR) {
            if (next == GearMode.NEUTRAL) selectManualGear(0);
            return;
        }
        // Requesting the current mode counts as success and clears any clutch warning.
        if (mode == next) {
            clutchWarning(false);
            return;
        }
        if (!capturedPermission && parentBlockEntity != null && parentBlockEntity.getLevel() != null
                && !parentBlockEntity.getLevel().isClientSide
                && !ClutchInterlocks.permits(this)) {
            clutchWarning(true);
            return;
        }
        // Without captured permission, a move between two non-neutral modes does nothing: FIRST to
        // DRIVE needs FIRST to NEUTRAL to DRIVE.
        if (capturedPermission || mode == GearMode.NEUTRAL || next == GearMode.NEUTRAL) {
            mode = next;
            needsClutch = false;
            changed();
        }
    }

    /** Updates the reported gear. */
    public void feedback(int gear) {
        // An unchanged gear does not dirty the panel.
        if (this.gear == gear) return;
        this.gear = gear;
        changed();
    }

    /**
     * Does nothing when the module is not attached to a panel.
     */
    private void changed() {
        if (parentBlockEntity != null) {
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
        }
    }

    @Override
    public int getAnalog() {
        if (gearboxType != GearboxType.SELECTOR) {
            return manualGear < 0 ? 15 : manualGear;
        }
        return mode == GearMode.NEUTRAL ? 0 : mode == GearMode.REVERSE ? 15 : Math.max(1, gear);
    }

    /**
     * Manual gearboxes give manualGear + 1, so reverse is 0, neutral is 1 and gear 3 is 4.
     */
    private int selectedSignal() {
        return switch (gearboxType) {
            case SELECTOR -> switch (mode) {
                case NEUTRAL -> 0;
                case REVERSE -> 1;
                case FIRST -> 2;
                case DRIVE -> 3;
                case AUTOMATIC -> 4;
            };
            case SEQUENTIAL, H_PATTERN -> manualGear + 1;
        };
    }

    private AnalogResult[] makeModeSignals() {
        AnalogResult[] signals = new AnalogResult[GearMode.values().length];
        for (int i = 0; i < signals.length; i++) {
            int current = i;
            signals[i] = () -> gearboxType == GearboxType.SELECTOR && mode == GearMode.values()[current] ? 15 : 0;
        }
        return signals;
    }

    private AnalogResult[] makeGearSignals() {
        AnalogResult[] signals = new AnalogResult[12];
        for (int i = 0; i < signals.length; i++) {
            int current = i + 1;
            signals[i] = () -> gearboxType != GearboxType.SELECTOR && manualGear == current ? 15 : 0;
        }
        return signals;
    }

    @Override
    public void getValues(BiConsumer<String, AnalogResult> consumer) {
        consumer.accept("gear", gearOutput);
        consumer.accept("reverse", reverseOutput);
        consumer.accept("neutral", neutralOutput);
        consumer.accept("selected_gear", selectedOutput);
        consumer.accept("mode", modeOutput);
        for (int i = 0; i < modeSignals.length; i++) consumer.accept(MODE_NAMES[i], modeSignals[i]);
        // Publishes only gear_1 to gear_N for N = gearCount. It depends on gearCount being at most
        // 12, the size of GEAR_NAMES and gearSignals.
        for (int i = 0; i < gearCount; i++) consumer.accept(GEAR_NAMES[i], gearSignals[i]);
    }

    public InteractionResult onUse(Level level, Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The settings session starts only on the server. The client still reports SUCCESS.
            // A sneaking empty-hand click gets here; a plain one starts the shifting session in
            // ControllerInteraction instead.
            GearLeverSettings.open(this, serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) {
            previousTiltX = tiltX;
            previousTiltZ = tiltZ;
            float targetTiltX = mode.tiltX, targetTiltZ = mode.tiltZ;
            if (gearboxType == GearboxType.SEQUENTIAL) {
                // A positive pulse tilts the lever forward by -22.5 and a negative one back by
                // 22.5, until the countdown reaches zero.
                targetTiltX = shiftPulse > 0 ? -22.5f : shiftPulse < 0 ? 22.5f : 0f;
                targetTiltZ = 0f;
                shiftPulse -= Integer.signum(shiftPulse);
            }
            if (gearboxType == GearboxType.H_PATTERN) {
                targetTiltX = (float) GearLayout.y(manualGear) * 22.5f;
                targetTiltZ = GearLayout.tiltZ(manualGear, gearCount);
            }
            // Each tick closes 35% of the remaining gap: from 0 toward 22.5 gives 7.875, then
            // about 12.99.
            tiltX += 0.35f * (targetTiltX - tiltX);
            tiltZ += 0.35f * (targetTiltZ - tiltZ);
        }
    }

    @Override
    public PolyVoxel getShape() { return new PolyVoxel(0, 0, 6, 6); }

    @Override
    public VoxelShape getVoxelShape() { return LOCAL_SHAPE; }

    /**
     * Block.box units are sixteenths of a block, so this is a 6 by 6 footprint, 15 high.
     */
    private static final VoxelShape LOCAL_SHAPE = Block.box(0, 0, 0, 6, 15, 6);

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider lookup) {
        writeStatus(tag);
        // The id is saved under its own key, so settings messages can match it after a reload.
        tag.putUUID("ultra_gear_id", id);
        return super.saveData(tag, lookup);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider lookup) {
        // The clutch warning is never restored from disk.
        needsClutch = false;
        // A tag without an id keeps the random one made at construction.
        if (tag.hasUUID("ultra_gear_id")) id = tag.getUUID("ultra_gear_id");
        mode = GearMode.from(tag.getString("gear_mode"));
        gear = tag.getInt("gear");
        gearboxType = GearboxType.read(tag.getString("gearbox_type"));
        // A missing count defaults to 5, the same as a new lever.
        gearCount = tag.contains("gear_count") ? GearLayout.count(tag.getInt("gear_count")) : 5;
        var next = Math.clamp(tag.getInt("manual_gear"), -1, gearCount);
        // The pulse is measured against the gear held before loading, so loading the same gear
        // gives 0.
        shiftPulse = Integer.signum(next - manualGear) * 6;
        manualGear = next;
        return super.loadData(tag, lookup);
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void render(AbstractPanelBlockEntity panel, PoseStack pose, float partialTick,
                       MultiBufferSource buffers, int light, int overlay) {
        GearModels.render(this, pose, partialTick, light);
    }
}
