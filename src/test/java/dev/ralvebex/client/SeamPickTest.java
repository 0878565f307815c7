/*
 * Checks that the client crosshair pick prefers a module overhanging a panel edge over the
 * neighbouring block. A rotary knob is placed near the east edge of the panel at 0, 64, 0, then
 * the view is aimed straight down at two points over the panel at 1, 64, 0, and pick() recomputes
 * the hit result each time.
 */
package dev.ralvebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SeamPickTest {
    /** Job 36: a knob overhanging from one panel onto the next is what the crosshair picks over the next block. */
    @Test
    void crosshairPicksTheModuleOverTheSeam() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            BlockPos owner = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            BlockPos next = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(1, 64, 0));
            // x = 0.97 is only 0.03 from the owner panel's east edge, so the knob placed there
            // sits on the seam with the next panel.
            game.look(new Vec3(0.97, 66.5, 0.5), new Vec3(0.97, 65, 0.5));
            game.use(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.ROTARY).get()), owner, Direction.UP, new Vec3(0.97, 65, 0.5));
            assertEquals(1, ((UltraPanelBlockEntity) game.level.getBlockEntity(owner)).getModules().values().size());

            // At x = 1.3, away from the knob, the pick must hit the next panel itself.
            game.look(new Vec3(1.3, 66.5, 0.5), new Vec3(1.3, 65, 0.5));
            mc.gameRenderer.pick(1);
            assertEquals(next, ((BlockHitResult) mc.hitResult).getBlockPos());
            // At x = 1.05, over the next block but under the overhang, the hit must belong to the
            // owner and lie above the panel top at y = 65, showing the knob's shape was hit rather
            // than the panel face.
            game.look(new Vec3(1.05, 66.5, 0.5), new Vec3(1.05, 65, 0.5));
            mc.gameRenderer.pick(1);
            BlockHitResult hit = assertInstanceOf(BlockHitResult.class, mc.hitResult);
            assertEquals(owner, hit.getBlockPos());
            assertTrue(hit.getLocation().y > 65.01, hit.toString());
        }
    }
}
