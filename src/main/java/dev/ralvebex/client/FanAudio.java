/*
 * Plays one looping bee-loop sound at the panel nearest the player's eyes. Callers pass panels to
 * offer, which gathers the closest one within 6 blocks on game ticks divisible by 10. The
 * per-client-tick tick method then starts a Motor sound at that panel or moves the running one to
 * it, and stops it soon after candidates stop arriving. All state is static and tied to one client
 * level, and a level change stops the sound and clears the candidate through reset.
 */
package dev.ralvebex.client;

import dev.ralvebex.network.SableSpace;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class FanAudio {
    private static ClientLevel level;
    /**
     * candidateTick is the game tick the current nearest was gathered for, and lastSeen is the
     * last tick on which tick() found a candidate. MIN_VALUE means there is none yet.
     */
    private static long candidateTick = Long.MIN_VALUE, lastSeen = Long.MIN_VALUE;
    private static AbstractPanelBlockEntity nearest;
    private static double nearestDistance;
    private static Motor motor;

    private FanAudio() {}

    // Every 10 ticks, keeps the panel closest to the player's eyes (within 6 blocks) as the sound source.
    public static void offer(AbstractPanelBlockEntity panel, ClientLevel world) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level != world) return;
        long now = world.getGameTime();
        if (now % 10 != 0) return;
        if (level != world) reset(world);
        // The first offer on a new sample tick starts a fresh search. The limit 36 is a squared
        // distance, so only panels closer than 6 blocks can win.
        if (candidateTick != now) {
            candidateTick = now;
            nearest = null;
            nearestDistance = 36;
        }
        Vec3 pos = SableSpace.worldCenter(panel);
        double distance = pos.distanceToSqr(mc.player.getEyePosition());
        if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = panel;
        }
    }

    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level != level) reset(mc.level);
        if (level == null) return;
        long now = level.getGameTime();
        // Samples come only every 10 ticks, so the sound is kept until more than 12 ticks after
        // the last one. With lastSeen 100 and no panel offered at 110, the sound stops at tick
        // 113.
        if (candidateTick == now && nearest != null) {
            lastSeen = now;
            // A sound that stopped itself (panel removed or level changed) is replaced with a new
            // instance rather than retargeted.
            if (motor == null || motor.isStopped()) { motor = new Motor(nearest); mc.getSoundManager().play(motor); }
            else motor.panel = nearest;
        } else if (motor != null && now - lastSeen > 12) {
            mc.getSoundManager().stop(motor);
            motor = null;
        }
    }

    private static void reset(ClientLevel next) {
        if (motor != null) Minecraft.getInstance().getSoundManager().stop(motor);
        motor = null;
        nearest = null;
        lastSeen = candidateTick = Long.MIN_VALUE;
        level = next;
    }

    private static final class Motor extends AbstractTickableSoundInstance {
        private AbstractPanelBlockEntity panel;

        Motor(AbstractPanelBlockEntity panel) {
            super(SoundEvents.BEE_LOOP, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.panel = panel;
            looping = true;
            volume = 0.045F;
            pitch = 0.72F;
            // Sets the position before the sound is played, so its first position is already the
            // panel's.
            tick();
        }

        @Override public void tick() {
            // level is the outer static field, so the sound ends as soon as the client switches
            // levels. Otherwise it follows the panel's world centre on every sound tick.
            if (panel.isRemoved() || panel.getLevel() != level) { stop(); return; }
            Vec3 pos = SableSpace.worldCenter(panel);
            x = pos.x; y = pos.y; z = pos.z;
        }
    }
}
