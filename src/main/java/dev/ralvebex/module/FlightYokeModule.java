/*
 * Turns one player's yoke input into clamped x, y and roll axes in the range -1 to 1 and a 4-bit
 * button mask. These are exposed as 0–15 analog outputs and as Lua getters. The server accepts
 * input through update, control and holdButtons, all gated by a 40-tick driver lease. Each server
 * tick, tick expires the lease, returns axes toward zero and sends a yoke_state tag to players
 * tracking the chunk whenever set has marked the state dirty. On the client, tick eases render
 * copies toward the synced values for partial-tick interpolation.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;

import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FlightYokeModule extends MachineModule implements IMultiInput
{
    /**
     * rx/ry/rr are client-side smoothed render values and px/py/pr their values one tick earlier;
     * renderX and the other render getters blend between the two.
     */
    private float x, y, roll, px, py, pr, rx, ry, rr;
    private int buttons;
    private final float[] previousButtons = new float[4], renderedButtons = new float[4];
    /**
     * dirty means the state changed since the last sync. centering makes every tick step the axes
     * toward zero. loaded is raised by loadData so the next server tick resets the yoke.
     */
    private boolean dirty, centering, loaded;
    private UUID driver;
    /**
     * until is the game time at which the current driver's lease ends. rollInputAt is the game
     * time of the last roll input, and it starts at the minimum so roll can return at once.
     */
    private long until;
    private long rollInputAt = Long.MIN_VALUE;

    /**
     * Each axis direction drives its own 0–15 output. For example, x = -0.5 gives left =
     * round(7.5) = 8 and right = 0.
     */
    private final AnalogResult left = () -> Math.round(Math.max(0, -x) * 15);
    private final AnalogResult right = () -> Math.round(Math.max(0, x) * 15);
    private final AnalogResult forward = () -> Math.round(Math.max(0, y) * 15);
    private final AnalogResult back = () -> Math.round(Math.max(0, -y) * 15);
    private final AnalogResult rollLeft = () -> Math.round(Math.max(0, -roll) * 15);
    private final AnalogResult rollRight = () -> Math.round(Math.max(0, roll) * 15);
    private final AnalogResult[] buttonSignals = {
        () -> (buttons & 1) != 0 ? 15 : 0, () -> (buttons & 2) != 0 ? 15 : 0,
        () -> (buttons & 4) != 0 ? 15 : 0, () -> (buttons & 8) != 0 ? 15 : 0
    };

    /**
     * Block.box works in 1/16-block units, so the negative and above-16 bounds make the hit shape
     * extend past a single block cell.
     */
    private static final VoxelShape SHAPE = Shapes.or(
        Block.box(0, 0, 0, 6, 2, 6),
        Block.box(-2, 2, -2, 8, 16, 8),
        Block.box(-8, 10, -6, 14, 23, 13)
    );

    public FlightYokeModule(final int x, final int y) { super(UltraModules.Kind.FLIGHT_YOKE, x, y); }

    public float x() { return x; }
    public float y() { return y; }
    public float roll() { return roll; }
    public int buttons() { return buttons; }
    public float renderX(final float t) { return px + (rx - px) * t; }
    public float renderY(final float t) { return py + (ry - py) * t; }
    public float renderRoll(final float t) { return pr + (rr - pr) * t; }
    public float renderButton(final int button, final float t)
    {
        return previousButtons[button] + (renderedButtons[button] - previousButtons[button]) * t;
    }

    /**
     * Denies control only while a different player holds an unexpired lease. Otherwise it takes or
     * renews the lease for 40 ticks and clears loaded, so a pending post-load reset can't wipe
     * this input.
     */
    private boolean claim(final ServerPlayer player)
    {
        final long now = player.serverLevel().getGameTime();
        if(driver != null && !driver.equals(player.getUUID()) && now < until) return false;
        driver = player.getUUID();
        until = now + 40;
        loaded = false;
        return true;
    }

    public boolean control(final ServerPlayer player, final double x, final double y, final double roll, final boolean rolling, final int buttons)
    {
        // Non-finite axes are rejected before claiming, so bad input never takes the lease.
        if(!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(roll) || !claim(player)) return false;
        centering = false;
        // When not rolling, the current roll is kept, which leaves it free to auto-return in tick.
        if(rolling) rollInputAt = player.serverLevel().getGameTime();
        set(x, y, rolling ? roll : this.roll, buttons);
        return true;
    }

    public void holdButtons(final ServerPlayer player, final int buttons)
    {
        // Renews the lease and changes only the buttons, leaving the axes where they are.
        if(claim(player)) set(x, y, roll, buttons);
    }

    private void set(final double nx, final double ny, final double nr, final int pressed)
    {
        final float cx = (float) Math.clamp(nx, -1.0, 1.0), cy = (float) Math.clamp(ny, -1.0, 1.0), cr = (float) Math.clamp(nr, -1.0, 1.0);
        // Only the low four bits survive. For example, pressed = 0x13 stores 3.
        final int b = pressed & 15;
        // Unchanged input returns early, so dirty and setChanged fire only on a real change.
        if(cx == x && cy == y && cr == roll && b == buttons) return;
        x = cx; y = cy; roll = cr; buttons = b; dirty = true; if(parentBlockEntity != null) parentBlockEntity.setChanged();
    }

    public void release(final ServerPlayer player)
    {
        if(driver != null && driver.equals(player.getUUID()))
        {
            driver = null;
            // Centering moves the axes back over later ticks rather than snapping them. Buttons
            // clear immediately.
            centering = true;
            set(x, y, roll, 0);
        }
    }

    /**
     * Writes directly without marking dirty or setChanged. If any axis is non-finite, the whole
     * update is ignored.
     */
    public void acceptState(final float nx, final float ny, final float nr, final int pressed)
    {
        if(!Float.isFinite(nx) || !Float.isFinite(ny) || !Float.isFinite(nr)) return;
        x = Math.clamp(nx, -1, 1);
        y = Math.clamp(ny, -1, 1);
        roll = Math.clamp(nr, -1, 1);
        buttons = pressed & 15;
    }

    @Override public void getValues(final BiConsumer<String, AnalogResult> out)
    {
        out.accept("left", left); out.accept("right", right); out.accept("forward", forward); out.accept("back", back);
        out.accept("roll_left", rollLeft); out.accept("roll_right", rollRight);
        for(int i = 0; i < 4; i++) out.accept("button_" + (i + 1), buttonSignals[i]);
    }

    @Override public void update(final ServerPlayer player, final CompoundTag data, final HolderLookup.Provider provider)
    {
        // Input is ignored unless the player passes the SableSpace.near check against the owning
        // block entity.
        if(player == null || parentBlockEntity == null || !SableSpace.near(parentBlockEntity, player)) return;
        if(data.getBoolean("stop")) { release(player); return; }
        if(data.contains("roll_delta"))
        {
            // roll_delta is relative. For example, roll 0.9 plus delta 0.5 gives 1.4, which set
            // clamps to 1. A zero delta counts as no roll input.
            final double delta = data.getDouble("roll_delta");
            if(!Double.isFinite(delta)) return;
            control(player, data.getDouble("x"), data.getDouble("y"), this.roll + Math.clamp(delta, -1, 1), delta != 0, data.getInt("buttons"));
        }
        else { final double roll = data.getDouble("roll"); control(player, data.getDouble("x"), data.getDouble("y"), roll, roll != this.roll, data.getInt("buttons")); }
    }

    @Override public void tick(final Level level, final BlockPos pos, final BlockState state)
    {
        if(level.isClientSide)
        {
            loaded = false;
            px = rx; py = ry; pr = rr;
            // Eases 35% of the remaining distance per tick. For example, going from 0 toward 1
            // gives 0.35, then 0.5775.
            rx += (x - rx) * .35F; ry += (y - ry) * .35F; rr += (roll - rr) * .35F;
            for(int i = 0; i < 4; i++)
            {
                previousButtons[i] = renderedButtons[i];
                renderedButtons[i] += (((buttons & (1 << i)) != 0 ? 1 : 0) - renderedButtons[i]) * .5F;
            }
            return;
        }
        final long now = level.getGameTime();
        // Runs once after loadData: drops any driver and moves the stored state to zero through
        // set, so the change is synced.
        if(loaded) { loaded = false; driver = null; centering = true; set(0, 0, 0, 0); }
        // An expired lease behaves like release: buttons clear and the axes start centering.
        if(driver != null && now >= until) { driver = null; centering = true; set(x, y, roll, 0); }
        if(centering)
        {
            set(returnAxis(x, .08F), returnAxis(y, .08F), returnAxis(roll, .055F), 0);
            if(x == 0 && y == 0 && roll == 0) centering = false;
        }
        else if(roll != 0 && now >= rollInputAt + 3) set(x, y, returnAxis(roll, .055F), buttons);
        if(dirty && parentBlockEntity != null)
        {
            dirty = false;
            final CompoundTag data = new CompoundTag();
            data.putString("op", "yoke_state");
            data.putLong("pos", pos.asLong());
            data.putString("name", getName());
            data.putUUID("id", id());
            data.putFloat("x", x); data.putFloat("y", y); data.putFloat("roll", roll); data.putInt("buttons", buttons);
            // Only players tracking this chunk receive the packet, and dirty was cleared first so
            // each change is sent once.
            PacketDistributor.sendToPlayersTrackingChunk((ServerLevel) level, new ChunkPos(pos), new UltraMessage(data));
        }
    }

    /**
     * Steps value toward zero by step and snaps to zero when within one step. For example, 0.1
     * with a step of 0.08 gives 0.02, and 0.05 gives 0.
     */
    private static float returnAxis(final float value, final float step) { return Math.abs(value) <= step ? 0 : value - Math.copySign(step, value); }

    @Override public boolean saveData(final CompoundTag data, final HolderLookup.Provider provider) { data.putFloat("yoke_x", x); data.putFloat("yoke_y", y); data.putFloat("yoke_roll", roll); data.putInt("yoke_buttons", buttons); return super.saveData(data, provider); }
    @Override public boolean loadData(final CompoundTag data, final HolderLookup.Provider provider)
    {
        acceptState(data.getFloat("yoke_x"), data.getFloat("yoke_y"), data.getFloat("yoke_roll"), data.getInt("yoke_buttons"));
        // Render values are snapped to the loaded state, so the client doesn't animate in from
        // zero.
        px = rx = x; py = ry = y; pr = rr = roll;
        for(int i = 0; i < 4; i++) previousButtons[i] = renderedButtons[i] = (buttons & (1 << i)) != 0 ? 1 : 0;
        driver = null; centering = false; loaded = true;
        return super.loadData(data, provider);
    }

    /**
     * Copies interpolation state only from a module with the same id, so the animation continues
     * instead of snapping to loaded values.
     */
    public void restoreAnimation(final FlightYokeModule old)
    {
        if(id().equals(old.id()))
        {
            px = old.px; py = old.py; pr = old.pr; rx = old.rx; ry = old.ry; rr = old.rr;
            System.arraycopy(old.previousButtons, 0, previousButtons, 0, 4);
            System.arraycopy(old.renderedButtons, 0, renderedButtons, 0, 4);
        }
    }

    @Override public VoxelShape getVoxelShape() { return SHAPE; }
    @Override public void getMethods(final BiConsumer<String, IModuleLuaObject.ReturnMethod<?>> out)
    {
        // Lua getters return the raw stored values: axes in -1 to 1 and the button mask in 0 to
        // 15.
        out.accept("getX", arguments -> x); out.accept("getY", arguments -> y);
        out.accept("getRoll", arguments -> roll); out.accept("getButtons", arguments -> buttons);
    }
}
