/*
 * Builds a world of panels carrying every module kind plus a gearbox, renders real client frames
 * from chosen viewpoints, and counts the captured vertices by render type and exact RGBA colour to
 * show that each expected piece was drawn. frame() puts the item in the player's hand, ticks, aims
 * and renders, then returns the buffer source's vertex list. count() filters that list, and
 * module() places a panel and right-clicks its top with a module item. Each test opens its own
 * Game and shares only these helpers.
 */
package dev.ralvebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.compat.create.GearboxBlockEntity;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.Arrays;
import java.util.List;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.junit.jupiter.api.Test;

class RenderFrameTest {
    /** Renders a frame while the player holds item and looks down at the top of the panel at pos. */
    private static List<MultiBufferSource.BufferSource.Vertex> frame(Game game, Minecraft mc, ItemStack stack, BlockPos pos, double x, double z) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.tick(1);
        // The eye sits 2.5 above the panel's base and 0.3 further south than the target on the
        // panel top; for the panel at 0, 64, 0 with x = z = 0.15 the eye is at 0.15, 66.5, 0.45,
        // looking at 0.15, 65, 0.15.
        game.look(new Vec3(pos.getX() + x, pos.getY() + 2.5, pos.getZ() + z + 0.3), new Vec3(pos.getX() + x, pos.getY() + 1, pos.getZ() + z));
        mc.gameRenderer.render(1, 0, 0);
        // The same list object is used afterwards to detect further drawing, as richFrameRenders
        // does by comparing its size before and after an item render.
        return mc.renderBuffers().bufferSource().vertices();
    }

    private static long count(List<MultiBufferSource.BufferSource.Vertex> drawn, RenderType type, int... rgba) {
        // Matches render type by identity and the colour array exactly, so a vertex that differs
        // in any channel, alpha included, is not counted.
        return drawn.stream().filter(v -> v.type == type && Arrays.equals(v.color, rgba)).count();
    }

    private static BlockPos module(Game game, Item item, BlockPos pos) {
        game.place(DashPanelsUltra.PANEL.get(), pos);
        // Aims from 2 above and 0.8 south of the block centre at the middle of its top face before
        // using the item there.
        game.look(Vec3.atCenterOf(pos).add(0, 2, 0.8), Vec3.atCenterOf(pos).add(0, 0.5, 0));
        game.use(new ItemStack(item), pos, Direction.UP, Vec3.atCenterOf(pos).add(0, 0.5, 0));
        return pos;
    }

    /** Job 33: a frame of every module kind, the gearbox, the placement ghost, the wheel outline and a held signal wire renders; the pedal item and Ponder scenes run. */
    @Test
    void richFrameRenders() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            BlockPos wheelPanel = module(game, UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get(), new BlockPos(0, 64, 0));
            // i counts only the non-wheel kinds, so their panels sit two blocks apart along z = 4
            // from x = 0, and the gear lever takes the next free x.
            int i = 0;
            for (UltraModules.Kind kind : UltraModules.Kind.values())
                if (kind != UltraModules.Kind.STEERING) module(game, UltraModules.ITEMS.get(kind).get(), new BlockPos(2 * i++, 64, 4));
            module(game, DashPanelsUltra.GEAR_LEVER.get(), new BlockPos(2 * i, 64, 4));
            BlockPos pedal = new BlockPos(0, 64, 4); // PEDAL is the first kind
            // The wheel panel and the first non-wheel panel must each hold exactly one module,
            // showing that placement worked at both positions.
            for (BlockPos pos : List.of(wheelPanel, pedal)) assertEquals(1, ((UltraPanelBlockEntity) game.level.getBlockEntity(pos)).getModules().size());
            // A gearbox is placed west of the wheel panel and given a speed, so the frame includes
            // its shafts, checked below as opaque white solid vertices.
            BlockPos box = game.place(CreateGearbox.BLOCK.get(), new BlockPos(-3, 64, 0));
            ((GearboxBlockEntity) game.level.getBlockEntity(box)).setSpeed(32);

            // The held mug provides the placement ghost checked below while the view is on the
            // wheel panel's corner area.
            var drawn = frame(game, mc, new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.MUG).get()), wheelPanel, 0.15, 0.15);
            // Solid-sheet and cutout-sheet vertices in opaque white are summed because module
            // models may use either sheet; at least 80 are required.
            assertTrue(count(drawn, Sheets.solidBlockSheet(), 255, 255, 255, 255) + count(drawn, Sheets.cutoutBlockSheet(), 255, 255, 255, 255) >= 80, "module models");
            assertTrue(count(drawn, RenderType.solid(), 255, 255, 255, 255) > 0, "gearbox shafts");
            long ghost = drawn.stream().filter(v -> v.type == GhostBuffers.layer()).count();
            // Every ghost-layer vertex must have alpha 115, not just some of them, so the counts
            // with and without the colour filter must be equal and non-zero.
            assertTrue(ghost > 0 && ghost == count(drawn, GhostBuffers.layer(), 255, 255, 255, 115), "ghost at lowered alpha");
            assertTrue(mc.renderBuffers().bufferSource().text().contains("DASH BIOS 1.03"), "disk computer screen");
            int body = ((UltraPanelBlockEntity) game.level.getBlockEntity(wheelPanel)).bodyShape().toAabbs().size();
            // A box outline has 12 edges of 2 vertices, so 24 vertices per box; the wheel panel
            // must yield exactly 24 times its body box count in dark translucent lines.
            assertEquals(24L * body, count(drawn, RenderType.lines(), 0, 0, 0, 102), "wheel outline instead of the vanilla one");

            game.look(Vec3.atCenterOf(pedal).add(0, 2, 0.8), Vec3.atCenterOf(pedal).add(0, 0.5, 0));
            // The first use of the wire starts on the pedal panel's top; the stack is read back
            // from the hand so the second use, on the gearbox's south face, continues with the
            // same stack.
            game.use(new ItemStack(DashPanelsUltra.SIGNAL_WIRE.get()), pedal, Direction.UP, Vec3.atCenterOf(pedal).add(0, 0.5, 0));
            ItemStack wire = game.player.getMainHandItem();
            game.look(Vec3.atCenterOf(box).add(0, 0, 2), Vec3.atCenterOf(box));
            game.use(wire, box, Direction.SOUTH, Vec3.atCenterOf(box).add(0, 0, 0.5));
            game.tick(41);
            drawn = frame(game, mc, wire, pedal, 0.5, 0.5);
            // Holding the wire over the pedal must draw at least two opaque gold line vertices,
            // one segment's worth, for the selected wire.
            assertTrue(count(drawn, RenderType.lines(), 255, 212, 32, 255) >= 2, "the selected wire in gold");
            assertTrue(mc.renderBuffers().bufferSource().text().contains("Channel: pedal1"), "wire HUD");

            int before = drawn.size();
            // Calls the pedal item's custom renderer directly, outside a frame, and checks that it
            // added vertices to the same captured list.
            IClientItemExtensions.of(UltraModules.ITEMS.get(UltraModules.Kind.PEDAL_2).get()).getCustomRenderer().renderByItem(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.PEDAL_2).get()),
                    ItemDisplayContext.GUI, new PoseStack(), mc.renderBuffers().bufferSource(), 0xF000F0, 0);
            assertTrue(drawn.size() > before, "pedal item model");

            game.place(DashPanelsUltra.PANEL.get(), new BlockPos(2, 1, 2));
            // Registers all Ponder scenes, then builds and runs every scene in this mod's
            // namespace on the test level; exactly three must return a positive result.
            PonderIndex.registerAll();
            assertEquals(3, PonderIndex.SCENES.entries.stream().filter(e -> e.component().getNamespace().equals(DashPanelsUltra.MOD_ID))
                    .filter(e -> new PonderScene(game.level).build(e.storyBoard()).runToEnd() > 0).count());
        }
    }

    /** Job 33: holding a module linker with a stored source outlines that module in gold, and nothing without one. */
    @Test
    void moduleLinkerHighlightsItsSource() {
        try (Game game = new Game()) {
            Minecraft mc = game.client();
            BlockPos pos = module(game, UltraModules.ITEMS.get(UltraModules.Kind.PEDAL).get(), new BlockPos(0, 64, 0));
            var pedal = ((UltraPanelBlockEntity) game.level.getBlockEntity(pos)).getModules().values().iterator().next();
            // A fresh linker with no stored source must draw no gold line vertices.
            assertEquals(0, count(frame(game, mc, new ItemStack(DashPanelsUltra.MODULE_LINKER.get()), pos, 0.5, 0.5), RenderType.lines(), 255, 204, 51, 255));
            // Using the linker at the current hit point stores the pedal as its source; the stack
            // comes from the hand because frame() already put the linker there.
            game.use(game.player.getMainHandItem(), pos, Direction.UP, mc.hitResult.getLocation());
            game.tick(1);
            mc.gameRenderer.render(1, 0, 0);
            // Expects one 24-vertex gold outline for each box of the pedal's voxel shape.
            assertEquals(24L * pedal.getVoxelShape().toAabbs().size(), count(mc.renderBuffers().bufferSource().vertices(), RenderType.lines(), 255, 204, 51, 255));
        }
    }
}
