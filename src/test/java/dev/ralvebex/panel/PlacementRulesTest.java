/*
 * Checks placement rules on ultra panels by driving a Game harness: it places panels, aims the
 * player, uses module items on a top face, then reads module positions, stack counts, panel
 * bounds, saved tags and the rotation data kept on an item stack. Each test opens its own Game in
 * try-with-resources, so nothing carries over between tests. The three helpers are shared:
 * putOnTop aims and uses a new stack, keyboard fetches the registered keyboard item, and panel
 * casts the block entity at a position.
 */
package dev.ralvebex.panel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;

import java.util.Set;
import java.util.stream.Collectors;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import xfacthd.framedblocks.FramedBlocks;

class PlacementRulesTest {

    /** Looks down at target from above (slightly south) and uses a fresh stack of item on the top face of pos. */
    private static ItemStack putOnTop(Game game, BlockPos pos, Item item, Vec3 target) {
        game.look(target.add(0, 1.5, 0.01), target);
        ItemStack stack = new ItemStack(item);
        game.use(stack, pos, Direction.UP, target);
        // The stack is returned so a caller can spot a refusal: a refused placement leaves its
        // count at 1.
        return stack;
    }

    private static Item keyboard() {
        return UltraModules.ITEMS.get(UltraModules.Kind.KEYBOARD).get();
    }

    private static UltraPanelBlockEntity panel(Game game, BlockPos pos) {
        // This assumes the block at pos is an ultra panel; any other block entity fails the cast.
        return (UltraPanelBlockEntity) game.level.getBlockEntity(pos);
    }

    /** Jobs 3/6 rules (SeamedPlacement): a module may overhang onto a neighbour panel in the same plane, not into its modules, and a module too big for a face is refused. */
    @Test
    void seamsLetModulesOverhangButNotOverlap() {
        try (Game game = new Game()) {
            BlockPos a = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            BlockPos b = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(1, 64, 0));
            game.tick(1);
            putOnTop(game, a, keyboard(), new Vec3(0.9, 65, 0.5));
            // Aimed at 0.9 of block a, the keyboard overhangs towards b, and the test expects its
            // x to be pixel 6 on a.
            assertEquals(6, panel(game, a).getModules().values().iterator().next().getPos().x);

            // This hit on b falls where a's keyboard already overhangs, so the placement must be
            // refused: b stays empty and the stack keeps its one item.
            ItemStack refused = putOnTop(game, b, keyboard(), new Vec3(1.1, 65, 0.5));
            assertTrue(panel(game, b).getModules().isEmpty());
            assertEquals(1, refused.getCount());

            BlockPos inset = new BlockPos(5, 64, 0);
            // The inset panel is set directly with setBlock, flag 3 (update neighbours and send to
            // clients), well away from a and b, so only the face size decides the outcome.
            game.level.setBlock(inset, DashPanelsUltra.PANEL.get().defaultBlockState().setValue(UltraPanelBlock.INSET, 1), 3);
            game.tick(1);
            // With INSET 1 the top surface sits at 15/16 of the block, so the hit point is placed
            // there; the keyboard does not fit this face and the stack stays at 1.
            assertEquals(1, putOnTop(game, inset, keyboard(), new Vec3(5.5, 64 + 15 / 16.0, 0.5)).getCount());
            assertTrue(panel(game, inset).getModules().isEmpty());
        }
    }

    /** Job 4 rules: a resize that makes modules overlap is refused, the box cannot grow past the block, corrupt saved bounds fall back to the inset. */
    @Test
    void resizeRefusesOverlapsAndBadBounds() {
        try (Game game = new Game()) {
            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            game.tick(1);
            putOnTop(game, pos, PanelItems.INDICATOR_BULB.get(), new Vec3(0.05, 65, 0.5));
            // A hit at 0.05 and one at 3/16 end up at x 0 and x 2, as the assertion below shows,
            // leaving the two bulbs side by side.
            putOnTop(game, pos, PanelItems.INDICATOR_BULB.get(), new Vec3(3 / 16.0, 65, 0.5));
            var panel = panel(game, pos);
            assertEquals(2, panel.getModules().size());

            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FramedBlocks.FRAMED_HAMMER.get()));
            game.look(new Vec3(-1, 64.1, 0.5), new Vec3(0, 64.1, 0.5));
            // Striking the west face with the hammer attempts a resize that would push the two
            // bulbs into each other, so it is refused with a message.
            game.player.gameMode.attackBlock(pos, Direction.WEST);
            assertEquals("Not enough space: modules would overlap", game.lastMessage());
            assertEquals(PanelBounds.uniform(0), panel.bounds());
            // Neither bulb is moved by the refused resize.
            assertEquals(Set.of(0, 2), panel.getModules().values().stream().map(m -> m.getPos().x).collect(Collectors.toSet()));

            int messages = game.player.messages.size();
            game.player.setShiftKeyDown(true);
            game.player.gameMode.attackBlock(pos, Direction.WEST);
            assertEquals(PanelBounds.uniform(0), panel.bounds());
            // Comparing message counts shows the refusal happened silently: a shift-strike on the
            // west face neither changes the bounds nor sends a message.
            assertEquals(messages, game.player.messages.size());

            var provider = game.level.registryAccess();
            CompoundTag tag = panel.saveWithoutMetadata(provider);
            // A max of 17 lies past the 16-pixel block, so these bounds are corrupt and must not
            // be loaded as they are.
            tag.putIntArray("ultra_bounds", new int[]{0, 0, 0, 16, 16, 17});
            String name = panel.getModules().keySet().iterator().next();
            tag.getCompound("ultra_turns").putInt(name, 6);
            // The copy gets INSET 2 so its fallback, uniform(2), can be told apart from the saved
            // uniform(0).
            var copy = new UltraPanelBlockEntity(pos, DashPanelsUltra.PANEL.get().defaultBlockState().setValue(UltraPanelBlock.INSET, 2));
            copy.loadWithComponents(tag, provider);
            assertEquals(PanelBounds.uniform(2), copy.bounds());
            // The saved turn of 6 comes back as 2, wrapped into the four quarter turns.
            assertEquals(2, copy.turn(copy.getModule(name)));
        }
    }

    /** Jobs 3/18 rules (PlacementRotation): the turn is the facing plus the wrapped offset; stack mount angles wrap, bad shifts and NaN are refused, reset keeps the model. */
    @Test
    void rotationRules() {
        try (Game game = new Game()) {
            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            game.tick(1);
            // The offset is set on the player before placing and put back to 0 afterwards, so it
            // does not leak into later placements.
            PlacementRotation.set(game.player, -2);
            Vec3 top = new Vec3(0.5, 65, 0.5);
            // The eye is one block east of and above the target, so the player faces west.
            game.look(top.add(1, 1, 0), top);
            game.use(new ItemStack(keyboard()), pos, Direction.UP, top);
            PlacementRotation.set(game.player, 0);
            var panel = panel(game, pos);
            Module keyboard = panel.getModules().values().iterator().next();
            // The expected turn is 3: the west facing combined with offset -2, wrapped into 0 to
            // 3.
            assertEquals(3, panel.turn(keyboard));
            assertEquals(4, keyboard.getPos().x);

            ItemStack wheel = new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get());
            // Each angle is wrapped into the range -180 to 180: 190 becomes -170, -540 becomes
            // -180, and 360 becomes 0.
            PlacementRotation.mount(wheel, 190, -540, 360);
            // A NaN rejects the whole call, so the 1 and 1 beside it are not stored either.
            PlacementRotation.mount(wheel, Float.NaN, 1, 1);
            assertArrayEquals(new float[]{-170, -180, 0}, PlacementRotation.mount(wheel));
            PlacementRotation.shift(wheel, 3, -16, 0);
            // 16.5 is out of range, so the whole shift is refused and the 1 in the first slot is
            // not stored; -16 was accepted.
            PlacementRotation.shift(wheel, 1, 16.5f, 0);
            assertArrayEquals(new float[]{3, -16, 0}, PlacementRotation.shift(wheel));
            PlacementRotation.model(wheel, 1);
            // Reset zeroes the mount and the shift, but keeps the model chosen above.
            PlacementRotation.reset(wheel);
            assertArrayEquals(new float[]{0, 0, 0}, PlacementRotation.mount(wheel));
            assertArrayEquals(new float[]{0, 0, 0}, PlacementRotation.shift(wheel));
            assertEquals(1, PlacementRotation.model(wheel));
        }
    }
}
