/*
 * Plays short note-block cues for game events on a monitor module. It runs only server side, and
 * only when the module has a speaker and sits in a server level. Ordinary cues are throttled to
 * one per 4 game ticks per module through the module's lastGameSound. Each cue has its own pitch,
 * and the sound plays at the panel's world centre.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.SableSpace;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ComputerGameAudio {
    public enum Cue { START, PAUSE, TURN, EAT, DROP, CLEAR, LOSE }

    private ComputerGameAudio() {}

    public static void play(MonitorModule module, Cue cue) {
        if (!module.hasSpeaker() || module.parentBlockEntity == null
                || !(module.parentBlockEntity.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        boolean important = cue == Cue.CLEAR || cue == Cue.LOSE;
        // Long.MIN_VALUE means no sound has played yet. CLEAR and LOSE use a gap of 0, so the
        // throttle never blocks them, but they still reset the timer.
        if (module.lastGameSound != Long.MIN_VALUE && now - module.lastGameSound < (important ? 0 : 4)) return;
        module.lastGameSound = now;
        float pitch = switch (cue) {
            case START -> 1.50F;
            case PAUSE -> 0.90F;
            case TURN -> 1.15F;
            case EAT -> 1.80F;
            case DROP -> 0.70F;
            case CLEAR -> 2.00F;
            case LOSE -> 0.50F;
        };
        // TURN plays at under half the volume of the other cues.
        float volume = cue == Cue.TURN ? 0.12F : 0.28F;
        Vec3 pos = SableSpace.worldCenter(module.parentBlockEntity);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.RECORDS, volume, pitch);
    }
}
