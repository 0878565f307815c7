// Stand-in for ComputerCraft's SpeakerPosition: where a speaker plays, a level and a point.
package dan200.computercraft.shared.peripheral.speaker;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record SpeakerPosition(Level level, Vec3 position) {
    public static SpeakerPosition of(Level level, Vec3 position) {
        return new SpeakerPosition(level, position);
    }
}
