/*
 * Checks the Ultra panel block: modules placed on any face, its outline and light, save and load,
 * drops, resizing with the hammer and removing modules. put aims an item at a point on a face of
 * the block at POS. on finds the module sitting on a given face. origin gives a module's placed
 * position, which lets tests compare modules across a reload or a resize. Each test places the
 * panel and ticks once before placing any module.
 */
package dev.ralvebex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.module.UltraModules;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import xfacthd.framedblocks.FramedBlocks;

class PanelTest {
    static final BlockPos POS = new BlockPos(0, 64, 0);

    /** Looks straight at target from 1.5 blocks off along face and uses stack there. */
    static void put(Game game, Item item, Direction face, Vec3 target) {
        // The target point decides which spot on the face is hit, but the block is always POS.
        game.useLooking(new ItemStack(item), POS, face, target);
    }

    static Module on(UltraPanelBlockEntity panel, Direction face) {
        // orElseThrow fails the test when no module sits on that face.
        return panel.getModules().values().stream().filter(m -> panel.face(m) == face).findFirst().orElseThrow();
    }

    static Vector3f origin(UltraPanelBlockEntity panel, Module module) {
        // The module matrix applied to the zero vector gives the module's origin. Comparing
        // origins shows whether a module stayed in place.
        return panel.moduleMatrix(module).transformPosition(new Vector3f());
    }

    /** Job 3: modules go on any face of the box, join the outline, light the block, save, load and drop. */
    @Test
    void ultraPanelCarriesModulesOnEveryFace() {
        try (Game game = new Game()) {
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            // (0.5, 65, 0.5) is the centre of the top face, and z = 0 in the next line is the
            // north face.
            put(game, PanelItems.INDICATOR_BULB.get(), Direction.UP, new Vec3(0.5, 65, 0.5));
            put(game, UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get(), Direction.NORTH, new Vec3(0.5, 64.5, 0));
            assertEquals(2, panel.getModules().size());

            AABB outline = game.level.getBlockState(POS).getShape(game.level, POS).bounds();
            // Modules jut out of the unit cube: the bulb pushes the outline above y = 1 and the
            // wheel past z = 0.
            assertTrue(outline.maxY > 1 && outline.minZ < 0, outline.toString());

            ((IOutput) on(panel, Direction.UP)).setAnalog(15);
            game.tick(1);
            assertTrue(game.level.getBlockState(POS).getValue(LampLight.LIT));
            // A full analog output lights the block, and the light emission is then expected to be
            // 5.
            assertEquals(5, game.level.getBlockState(POS).getLightEmission(game.level, POS));

            var provider = game.level.registryAccess();
            CompoundTag tag = panel.saveWithoutMetadata(provider);
            // The copy is built outside the level and filled only from the saved tag. Matching
            // names and origins show that face placement survives the round trip.
            var copy = new UltraPanelBlockEntity(POS, game.level.getBlockState(POS));
            copy.loadWithComponents(tag, provider);
            Module wheel = on(copy, Direction.NORTH);
            assertEquals(on(panel, Direction.NORTH).getName(), wheel.getName());
            assertEquals(origin(panel, on(panel, Direction.NORTH)), origin(copy, wheel));

            game.player.gameMode.attackBlock(POS, Direction.UP);
            // game.level.drops collects the item stacks dropped when the block is broken, and both
            // module items must be among them.
            assertTrue(game.level.drops.stream().anyMatch(s -> s.is(PanelItems.INDICATOR_BULB.get())));
            assertTrue(game.level.drops.stream().anyMatch(s -> s.is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get())));
        }
    }

    /** Job 4: the hammer moves the clicked face in, sneaking moves it out, modules keep their place or no_space is shown. */
    @Test
    void hammerResizesTheBox() {
        try (Game game = new Game()) {
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            put(game, PanelItems.INDICATOR_BULB.get(), Direction.NORTH, new Vec3(0.5, 64.5, 0));
            put(game, UltraModules.ITEMS.get(UltraModules.Kind.KEYBOARD).get(), Direction.UP, new Vec3(0.5, 65, 0.5));
            Module bulb = on(panel, Direction.NORTH);
            Vector3f before = origin(panel, bulb);

            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FramedBlocks.FRAMED_HAMMER.get()));
            // The player looks down at the top face near its north edge, so the hammer's
            // left-click takes UP as the face to move.
            game.look(new Vec3(0.9, 66, 0.05), new Vec3(0.9, 65, 0.05));
            game.player.gameMode.attackBlock(POS, Direction.UP);
            // maxY goes from 16 to 15. The north bulb's origin stays within 1e-4, so it keeps its
            // place while the box shrinks.
            assertEquals(15, panel.bounds().maxY());
            assertTrue(origin(panel, bulb).distance(before) < 1e-4, origin(panel, bulb) + " vs " + before);
            game.player.setShiftKeyDown(true);
            game.player.gameMode.attackBlock(POS, Direction.UP);
            assertEquals(16, panel.bounds().maxY());

            game.player.setShiftKeyDown(false);
            // Looking east at the west face just above the bottom. Moving that face in would make
            // modules overlap, so minX stays 0 and the block survives.
            game.look(new Vec3(-1, 64.1, 0.5), new Vec3(0, 64.1, 0.5));
            game.player.gameMode.attackBlock(POS, Direction.WEST);
            assertEquals(0, panel.bounds().minX());
            assertEquals("Not enough space: modules would overlap", game.lastMessage());
            assertTrue(game.level.getBlockState(POS).is(DashPanelsUltra.PANEL.get()));
        }
    }

    /** Job 5: sneak-use with a wrench, left-click with a wrench and left-click with a module item each take off the module looked at. */
    @Test
    void wrenchAndModuleItemRemoveModules() {
        try (Game game = new Game()) {
            game.place(DashPanelsUltra.PANEL.get(), POS);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) game.level.getBlockEntity(POS);
            // Three bulbs at x 0.2, 0.5 and 0.8 on the top face, each removed by a different
            // method below.
            for (double x : new double[]{0.2, 0.5, 0.8})
                put(game, PanelItems.INDICATOR_BULB.get(), Direction.UP, new Vec3(x, 65, 0.5));
            assertEquals(3, panel.getModules().size());
            var inventory = game.player.getInventory();
            inventory.selected = 8;

            game.look(new Vec3(0.2, 66, 0.5), new Vec3(0.2, 65, 0.5));
            game.player.setShiftKeyDown(true);
            // Sneaking with the wrench removes the bulb under the hit point at x 0.2.
            game.use(new ItemStack(PanelItems.WRENCH.get()), POS, Direction.UP, new Vec3(0.2, 65.1, 0.5));
            game.player.setShiftKeyDown(false);
            assertEquals(2, panel.getModules().size());

            game.look(new Vec3(0.5, 66, 0.5), new Vec3(0.5, 65, 0.5));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PanelItems.WRENCH.get()));
            game.player.gameMode.attackBlock(POS, Direction.UP);
            assertEquals(1, panel.getModules().size());

            game.look(new Vec3(0.8, 66, 0.5), new Vec3(0.8, 65, 0.5));
            // A module item of another kind (a switch) still removes the bulb it is aimed at.
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PanelItems.SWITCH.get()));
            game.player.gameMode.attackBlock(POS, Direction.UP);
            assertTrue(panel.getModules().isEmpty());
            // Every removed bulb goes back to the player's inventory, three in total. The emptied
            // panel block stays in place.
            assertEquals(3, inventory.items.stream().filter(s -> s.is(PanelItems.INDICATOR_BULB.get())).mapToInt(ItemStack::getCount).sum());
            assertTrue(game.level.getBlockState(POS).is(DashPanelsUltra.PANEL.get()));
        }
    }
}
