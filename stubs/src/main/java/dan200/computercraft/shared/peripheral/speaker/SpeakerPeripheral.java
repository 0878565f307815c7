// Stand-in for ComputerCraft's SpeakerPeripheral: a speaker whose sounds are queued by Lua and played on the server tick.
package dan200.computercraft.shared.peripheral.speaker;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.Level;

/** No sound system here: update() records the last sound it played, with the position it played at. */
public abstract class SpeakerPeripheral implements IPeripheral {
    public record Sound(String name, float volume, float pitch, SpeakerPosition position) {}

    private final UUID source = UUID.randomUUID();
    private final Queue<Sound> pending = new ConcurrentLinkedQueue<>();
    private volatile Sound lastSound;

    protected abstract Level getLevel();

    protected abstract SpeakerPosition getPosition();

    @Override public String getType() { return "speaker"; }

    public UUID getSource() { return source; }

    public Sound lastSound() { return lastSound; }

    /**
     * Always true and unchecked, unlike the real speaker, which rejects bad names or out-of-range
     * volume and pitch.
     */
    @LuaFunction public final boolean playSound(String name, double volume, double pitch) {
        pending.add(new Sound(name, (float) volume, (float) pitch, null));
        return true;
    }

    @LuaFunction public final void stop() { pending.clear(); }

    /** Called every server tick: plays what Lua queued, at the speaker's current position. */
    public void update() {
        for (Sound sound; (sound = pending.poll()) != null; ) {
            lastSound = new Sound(sound.name(), sound.volume(), sound.pitch(), getPosition());
        }
    }
}
