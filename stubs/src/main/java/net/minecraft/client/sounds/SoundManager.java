// Stand-in for Minecraft's SoundManager: keeps the playing sounds in a list and ticks the tickable ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Stand-in: the sounds playing now, in the order they started. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }

    /** One client tick: tickable sounds tick, and those that stopped themselves are dropped. */
    public void tick() {
        // Non-tickable sounds stay listed until stop is called, since nothing here plays audio or
        // notices a sound ending.
        for (SoundInstance sound : List.copyOf(playing))
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
    }
}
