/*
 * Runs a tick-driven game: up to twelve shots spawn at radius 46 at random angles and move inward
 * at a fixed speed each. A shot that crosses the shield radius within 43 degrees of the aimed
 * shield angle is blocked and scores. A shot that reaches the planet radius costs a life, and the
 * game ends at zero lives. Time advances one step per strictly larger tick value, and the first
 * tick after reset, read or release only anchors. A xorshift generator makes spawns reproducible
 * from its saved state, and write and read round-trip everything through fixed-point integers,
 * with clamping on load.
 */
package dev.ralvebex.module;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * Deterministic planet/shield mini-game simulation.
 */
public final class ShieldGame {
    /**
     * Number of shot slots; when all are occupied, a due spawn is skipped.
     */
    public static final int LIMIT = 12;
    public static final float PLANET = 9;
    public static final float SHIELD = 21;
    /**
     * Half-width, in degrees, of the arc around the shield angle that blocks shots.
     */
    public static final float HALF_ARC = 43;

    /**
     * Parallel per-slot arrays; a radius of 0 or less marks a free slot.
     */
    private final float[] angles = new float[LIMIT], radii = new float[LIMIT];
    private final float[] speeds = new float[LIMIT];
    private boolean initialized, over;
    /**
     * spawn counts down the ticks until the next shot.
     */
    private int lives = 3, blocked, flash, spawn = 35;
    /**
     * Must stay nonzero, since xorshift maps 0 to 0 forever.
     */
    private int random = 0x5f3759df;
    private float shield = -90;
    private long lastTick = Long.MIN_VALUE;

    public boolean initialized() { return initialized; }
    public boolean over() { return over; }
    public int lives() { return lives; }
    public int blocked() { return blocked; }
    public int score() { return blocked * 10; }
    public int flash() { return flash; }
    public float angle() { return shield; }
    public float angle(int index) { return angles[index]; }
    public float radius(int index) { return radii[index]; }

    /**
     * The random state is kept, so a new game continues the spawn sequence. Stale angles and
     * speeds are harmless because only slots with positive radius are read.
     */
    public void reset() {
        initialized = true;
        over = false; lives = 3; flash = 0; blocked = 0; spawn = 35; shield = -90;
        Arrays.fill(radii, 0);
        release();
    }

    /** Forgets the last tick, so the next tick only re-anchors the time base. */
    public void release() { lastTick = Long.MIN_VALUE; }

    /** Returns whether the aim direction changed. */
    public boolean aim(double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) return false;
        // Ignore points within a small radius of the planet centre.
        double dx = x - 80, dy = y - 66;
        // The offset is measured from (80, 66); points closer than 2 units leave the aim
        // unchanged.
        if (dx * dx + dy * dy < 4) return false;
        // A point at (80, 56) gives dy = -10 and dx = 0, so -90 degrees.
        float next = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (next == shield) return false;
        shield = next;
        return true;
    }

    /**
     * Xorshift with shifts 13, 17 and 5, masked to a non-negative int.
     */
    private int random() {
        random ^= random << 13;
        random ^= random >>> 17;
        random ^= random << 5;
        return random & Integer.MAX_VALUE;
    }

    /**
     * Shortest angular distance, from 0 to 180: a = 170 and b = -170 give (880 % 360) - 180 = -20,
     * so 20.
     */
    public static float difference(float a, float b) {
        return Math.abs(((a - b + 540) % 360) - 180);
    }

    /** @return whether the visible state changed. */
    public boolean tick(long tick) {
        if (!initialized || over) return false;
        if (lastTick == Long.MIN_VALUE) {
            lastTick = tick;
            return false;
        }
        // Any strictly larger tick advances exactly one step, so a jump from 100 to 150 still
        // moves shots only once.
        if (tick <= lastTick) return false;
        lastTick = tick;
        if (flash > 0) flash--;
        // Fills the first free slot; the countdown resets even when no slot was free.
        if (--spawn <= 0) {
            for (int index = 0; index < LIMIT; index++) {
                if (radii[index] <= 0) {
                    angles[index] = random() % 360;
                    radii[index] = 46;
                    // Speed is fixed at spawn and rises 0.008 per block, capping at 1.35 from 109
                    // blocks.
                    speeds[index] = Math.min(1.35f, .48f + blocked * .008f);
                    break;
                }
            }
            // The interval shrinks from 50, e.g. 40 at 20 blocks, down to 16 from 68 blocks.
            spawn = Math.max(16, 50 - blocked / 2);
        }
        for (int index = 0; index < LIMIT; index++) if (radii[index] > 0) {
            float before = radii[index];
            radii[index] -= speeds[index];
            // A shot counts as blocked only on the step where it crosses SHIELD from outside, so a
            // shot already inside cannot be blocked later.
            if (before > SHIELD && radii[index] <= SHIELD && difference(angles[index], shield) <= HALF_ARC) {
                radii[index] = 0;
                blocked = Math.min(10_000_000, blocked + 1);
            } else if (radii[index] <= PLANET) {
                radii[index] = 0;
                lives--;
                flash = 8;
                // On the last life, the method returns at once and the remaining shots do not move
                // this step.
                if (lives <= 0) { lives = 0; over = true; return true; }
            }
        }
        return true;
    }

    public void write(CompoundTag tag) {
        var game = new CompoundTag();
        game.putInt("version", 1);
        game.putBoolean("ready", initialized);
        game.putBoolean("over", over);
        game.putInt("lives", lives);
        game.putInt("blocked", blocked);
        game.putInt("flash", flash);
        game.putInt("spawn", spawn);
        game.putFloat("shield", shield);
        game.putInt("random", random);
        // Three ints per slot: angle × 100, radius × 1000 and speed × 1000, so a radius of 20.52
        // is stored as 20520.
        int[] shots = new int[LIMIT * 3];
        for (int index = 0; index < LIMIT; index++) {
            shots[index * 3] = Math.round(angles[index] * 100);
            shots[index * 3 + 1] = Math.round(radii[index] * 1000);
            shots[index * 3 + 2] = Math.round(speeds[index] * 1000);
        }
        game.putIntArray("shots", shots);
        tag.put("shield_game", game);
    }

    public void read(CompoundTag tag) {
        var game = tag.getCompound("shield_game");
        int[] shots = game.getIntArray("shots");
        // A missing compound reads as version 0, so it too starts a fresh game.
        if (game.getInt("version") != 1 || !game.getBoolean("ready") || shots.length != LIMIT * 3) {
            reset();
            return;
        }
        initialized = true;
        lives = Math.clamp(game.getInt("lives"), 0, 3);
        // Zero lives forces the game over even if the saved flag says otherwise.
        over = game.getBoolean("over") || lives == 0;
        blocked = Math.clamp(game.getInt("blocked"), 0, 10_000_000);
        flash = Math.clamp(game.getInt("flash"), 0, 8);
        // At least 1, so the next step's decrement triggers a spawn.
        spawn = Math.clamp(game.getInt("spawn"), 1, 50);
        shield = game.getFloat("shield");
        // Wrap the shield angle into [-180, 180).
        if (!Float.isFinite(shield)) shield = -90;
        // 270 gives (270 + 540) % 360 - 180 = -90.
        shield = ((shield % 360) + 540) % 360 - 180;
        random = game.getInt("random");
        if (random == 0) random = 0x5f3759df;
        for (int index = 0; index < LIMIT; index++) {
            // floorMod wraps negative stored angles: -9000 becomes 27000, so 270.0 degrees.
            angles[index] = Math.floorMod(shots[index * 3], 36_000) / 100f;
            radii[index] = Math.clamp(shots[index * 3 + 1], 0, 46_000) / 1000f;
            // Clamped to 0.48–1.35, the range that spawning produces.
            speeds[index] = Math.clamp(shots[index * 3 + 2], 480, 1350) / 1000f;
        }
        // The first tick after loading only re-anchors, instead of comparing against a stale tick.
        release();
    }
}
