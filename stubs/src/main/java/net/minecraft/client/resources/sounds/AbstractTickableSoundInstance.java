// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound ticked by the sound manager until it stops itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
    protected boolean looping;
    protected float volume = 1, pitch = 1;
    protected double x, y, z;
    private boolean stopped;

    /**
     * Sound, source and random are dropped here, while Minecraft's keeps the sound event and
     * source.
     */
    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
    }

    public abstract void tick();

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
    }
}
