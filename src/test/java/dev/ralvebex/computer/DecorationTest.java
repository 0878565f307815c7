/*
 * Checks the fan and speedometer modules on a panel that Sable treats as a moving sub-level. The
 * panel's position is mapped to a sub-level with identity poses and a fixed velocity. The test
 * then places a fan and a speedometer and checks the fan's motor sound, the speed text and that
 * only the rotor's vertices change between frames. The fan is then removed with a wrench to
 * confirm the sound stops. The shared SableCompanion maps are cleared in finally so that no later
 * test sees the sub-level.
 */
package dev.ralvebex.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import moth.boxxed.panels.index.PanelItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class DecorationTest {
    /** A sub-level that sits where the world is (identity pose). */
    private static final Pose3dc IDENTITY = new Pose3dc() {
        public Vector3dc position() { return new Vector3d(); }
        public Vector3dc rotationPoint() { return new Vector3d(); }
        public Vector3dc scale() { return new Vector3d(1); }
        public Quaterniondc orientation() { return new Quaterniond(); }
        public Vec3 transformPosition(Vec3 local) { return local; }
        public Vec3 transformPositionInverse(Vec3 world) { return world; }
        public Vec3 transformNormalInverse(Vec3 world) { return world; }
    };

    private static List<Vec3> frame(Minecraft mc) {
        // Renders one frame and returns the positions of all vertices drawn in it, in drawing
        // order.
        mc.gameRenderer.render(0, 0, 0);
        return mc.renderBuffers().bufferSource().vertices().stream().map(v -> new Vec3(v.x, v.y, v.z)).toList();
    }

    /** Job 25: a fan is drawn with a turning rotor and hums while near; the speedometer reads its moving panel's speed. */
    @Test
    void fanAnimatesAndHumsSpeedometerShowsSpeed() {
        SubLevelAccess ship = new SubLevelAccess() {
            public Pose3dc logicalPose() { return IDENTITY; }
            public Pose3dc lastPose() { return IDENTITY; }
        };
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            SableCompanion.INSTANCE.subLevels.put(pos, ship);
            // The velocity (6, 0, 8) has length √(36 + 64) = 10, which the speedometer shows as 10
            // × 3.6 = 36.0 km/h.
            SableCompanion.INSTANCE.velocities.put(ship, new Vector3d(6, 0, 8));
            Vec3 fan = new Vec3(0.25, 65, 0.25), meter = new Vec3(0.75, 65, 0.75);
            game.look(fan.add(0, 1.5, 0.01), fan);
            game.use(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.FAN).get()), pos, Direction.UP, fan);
            game.look(meter.add(0, 1.5, 0.01), meter);
            game.use(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.SPEEDOMETER).get()), pos, Direction.UP, meter);
            game.tick(12);

            var sounds = mc.getSoundManager().playing();
            // Only the fan makes a sound. It plays at the centre of the panel block, (0.5, 64.5,
            // 0.5), not at the point where the fan was placed.
            assertEquals(1, sounds.size());
            var motor = (AbstractTickableSoundInstance) sounds.getFirst();
            assertEquals(new Vec3(0.5, 64.5, 0.5), new Vec3(motor.getX(), motor.getY(), motor.getZ()));

            List<Vec3> before = frame(mc);
            assertTrue(mc.renderBuffers().bufferSource().text().contains("Speed: 36.0 km/h"), mc.renderBuffers().bufferSource().text().toString());
            game.tick(1);
            List<Vec3> after = frame(mc);
            // Frames one tick apart draw the same number of vertices, and exactly four of them
            // move, the turning rotor.
            assertEquals(before.size(), after.size());
            long moved = java.util.stream.IntStream.range(0, before.size()).filter(i -> !before.get(i).equals(after.get(i))).count();
            assertEquals(4, moved);

            // The player looks back at the fan so the wrench use below hits it and not the
            // speedometer.
            game.look(fan.add(0, 1.5, 0.01), fan);
            game.tick(1);
            game.player.setShiftKeyDown(true);
            mc.player.setShiftKeyDown(true);
            game.use(new ItemStack(PanelItems.WRENCH.get()), pos, Direction.UP, fan);
            game.tick(14);
            // After the fan is wrenched off and 14 ticks pass, no sound is playing.
            assertTrue(mc.getSoundManager().playing().isEmpty());
        } finally {
            // SableCompanion.INSTANCE is shared by all tests, so the entries are cleared here even
            // when an assertion fails.
            SableCompanion.INSTANCE.subLevels.clear();
            SableCompanion.INSTANCE.velocities.clear();
        }
    }
}
