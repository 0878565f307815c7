/*
 * Registers the five diskette items, each stacking to one, and converts between a diskette stack
 * and the disk computer Mode it loads. mode and stack are inverse for CC, RADAR, SNAKE, TETRIS and
 * MAZE, with the game disk mapping to SNAKE. Any other stack reads as NONE, and any other mode
 * gives ItemStack.EMPTY.
 */
package dev.ralvebex.module;

import dev.ralvebex.DashPanelsUltra;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

public final class DisketteItems {
    public static final DeferredItem<Item> CC = register("disk_cc");
    public static final DeferredItem<Item> RADAR = register("disk_createradar");
    public static final DeferredItem<Item> GAME = register("disk_game");
    public static final DeferredItem<Item> TETRIS = register("disk_tetris");
    public static final DeferredItem<Item> MAZE = register("disk_maze");

    private static DeferredItem<Item> register(String id) {
        return DashPanelsUltra.ITEMS.register(id, () -> new Item(new Item.Properties().stacksTo(1)));
    }

    /**
     * The body is empty, but calling it loads the class, which runs the static register calls
     * above.
     */
    public static void init() {}

    public static DiskComputerModule.Mode mode(ItemStack stack) {
        return stack.is(CC.get()) ? DiskComputerModule.Mode.CC
                : stack.is(RADAR.get()) ? DiskComputerModule.Mode.RADAR
                : stack.is(GAME.get()) ? DiskComputerModule.Mode.SNAKE
                : stack.is(TETRIS.get()) ? DiskComputerModule.Mode.TETRIS
                : stack.is(MAZE.get()) ? DiskComputerModule.Mode.MAZE
                : DiskComputerModule.Mode.NONE;
    }

    public static ItemStack stack(DiskComputerModule.Mode mode) {
        return switch (mode) {
            case CC -> new ItemStack(CC.get());
            case RADAR -> new ItemStack(RADAR.get());
            case SNAKE -> new ItemStack(GAME.get());
            case TETRIS -> new ItemStack(TETRIS.get());
            case MAZE -> new ItemStack(MAZE.get());
            default -> ItemStack.EMPTY;
        };
    }

    private DisketteItems() {}
}
