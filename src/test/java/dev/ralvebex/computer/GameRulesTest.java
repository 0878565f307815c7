/*
 * Tests the panel computer's built-in game and input rules without placing blocks. For the
 * keyboard, every key must map to and from its channel, lie on the 16 by 8 board and be its own
 * nearest key. The maze test finds each cell's distance to the goal by breadth-first search and
 * walks the maze step by step with key presses. The shield test follows ticks through spawning,
 * blocking, losing lives and reloading saved state. The snake tests load a game from tags, press
 * keys and step it one move at a time through the helpers. Board cells are numbered x + width * y.
 */
package dev.ralvebex.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.Game;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.MazeGame;
import dev.ralvebex.module.ShieldGame;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class GameRulesTest {
    /** Job 15: drawn keys lie on the 16x8 board and are their own nearest key, channels map back to codes, Esc and Super never count. */
    @Test
    void keyboardLayout() {
        try (Game game = new Game()) {
            // Every key's channel must map back to its code. Only Esc, Win and Super_R are never
            // valid.
            for (int i = 0; i < KeyboardLayout.KEYS.length; i++) {
                var key = KeyboardLayout.KEYS[i];
                assertEquals(key.code(), KeyboardLayout.code(key.channel()), key.label());
                assertEquals(!List.of("Esc", "Win", "Super_R").contains(key.label()), KeyboardLayout.valid(key.code()), key.label());
                // Keys from index VISIBLE on are not drawn and have x of -1. Drawn keys lie
                // strictly inside the board and are their own nearest key.
                if (i >= KeyboardLayout.VISIBLE) assertEquals(-1, key.x(), key.label());
                else assertTrue(key.x() > 0 && key.x() < 16 && key.z() > 0 && key.z() < 8 && KeyboardLayout.at(key.x(), key.z()) == key, key.label());
            }
            assertEquals("W", KeyboardLayout.at(2.4, 3.6).label());
            assertEquals("Esc", KeyboardLayout.at(1, 1.5).label());
            // Points off the board go to the nearest key: far below and left gives Esc, far above
            // and right gives Right.
            assertEquals("Esc", KeyboardLayout.at(-1, -1).label());
            assertEquals("Right", KeyboardLayout.at(99, 99).label());
            assertEquals(-1, KeyboardLayout.code("key_none"));
            // Codes below 0 and above MAX_CODE are rejected.
            assertFalse(KeyboardLayout.valid(-1) || KeyboardLayout.valid(KeyboardLayout.MAX_CODE + 1));
        }
    }

    /** Job 24: the maze leads from a border start to the centre goal in startDistance steps; keys steer one step per 3 ticks, walls block. */
    @Test
    void mazeRules() {
        try (Game game = new Game()) {
            MazeGame maze = new MazeGame();
            maze.reset(7);
            int[] keys = {87, 83, 65, 68}, dx = {0, 0, -1, 1}, dy = {-1, 1, 0, 0};
            List<Integer> start = List.of(maze.x(), maze.y());
            int wall = 0;
            while (maze.open(maze.x() + dx[wall], maze.y() + dy[wall])) wall++;
            maze.key(keys[wall], 1);
            // Pressing into the wall gives no step: tick returns false.
            assertFalse(maze.tick(0));
            maze.key(keys[wall], 0);
            // Distances to the goal, then walk downhill with the keys.
            int w = MazeGame.WIDTH, goal = MazeGame.GOAL_X + MazeGame.GOAL_Y * w;
            int[] dist = new int[w * MazeGame.HEIGHT];
            java.util.Arrays.fill(dist, -1);
            dist[goal] = 0;
            var queue = new java.util.ArrayDeque<>(List.of(goal));
            // The poll result is used as the loop variable, and -1 ends the loop when the queue is
            // empty.
            for (int c; (c = queue.isEmpty() ? -1 : queue.poll()) >= 0; )
                for (int d = 0; d < 4; d++) if (maze.open(c % w + dx[d], c / w + dy[d]) && dist[c + dx[d] + dy[d] * w] < 0) {
                    dist[c + dx[d] + dy[d] * w] = dist[c] + 1;
                    queue.add(c + dx[d] + dy[d] * w);
                }
            // startDistance matches the shortest path found here.
            assertEquals(maze.startDistance(), dist[maze.x() + maze.y() * w]);
            for (long t = 1; !maze.won(); ) {
                int here = maze.x() + maze.y() * w, d = 0;
                while (!maze.open(maze.x() + dx[d], maze.y() + dy[d]) || dist[here + dx[d] + dy[d] * w] != dist[here] - 1) d++;
                maze.key(keys[d], 1);
                // A key held from time t gives no step at t + 1 and one step at t + 3. For
                // example, t = 1 fails at 2, succeeds at 4, and t becomes 4.
                assertFalse(maze.tick(t + 1));
                assertTrue(maze.tick(t += 3));
                maze.key(keys[d], 0);
            }
            // A walk that always goes downhill takes exactly startDistance moves.
            assertEquals(maze.startDistance(), maze.moves());
            // Restoring with the same first argument and zero values puts the player back at the
            // recorded start with no moves counted.
            maze.restore(7, 0, 0, -5);
            assertEquals(List.of(start, 0), List.of(List.of(maze.x(), maze.y()), maze.moves()));
        }
    }

    /** Job 24: shield shots spawn after 35 ticks, one in the aimed arc is blocked, the rest cost lives until game over; state saves. */
    @Test
    void shieldRules() {
        try (Game game = new Game()) {
            ShieldGame shield = new ShieldGame();
            shield.reset();
            // No shot exists at tick 0, so both calls return false.
            assertFalse(shield.tick(0) || shield.tick(0));
            long t = 0;
            while (shield.radius(0) == 0) shield.tick(++t);
            assertEquals(35, t);
            // On its first visible tick the shot is already 0.48 closer than 46.
            assertEquals(46 - .48f, shield.radius(0), 1e-4);
            double a = Math.toRadians(shield.angle(0));
            // Aims 10 units out from (80, 66) along the shot's angle, so the shield covers that
            // shot.
            assertTrue(shield.aim(80 + 10 * Math.cos(a), 66 + 10 * Math.sin(a)));
            while (shield.blocked() == 0 && t < 200) shield.tick(++t);
            // One block scores 10 and keeps all 3 lives.
            assertEquals(List.of(1, 10, 3), List.of(shield.blocked(), shield.score(), shield.lives()));
            while (shield.lives() == 3 && t < 2000) shield.tick(++t);
            // Losing the first life sets flash to 8, and the state is saved at that point.
            assertEquals(8, shield.flash());
            CompoundTag saved = new CompoundTag();
            shield.write(saved);
            while (!shield.over() && t < 5000) shield.tick(++t);
            assertEquals(0, shield.lives());
            // Once the game is over, tick returns false.
            assertFalse(shield.tick(++t));
            saved.getCompound("shield_game").putFloat("shield", 200);
            shield.read(saved);
            // A stored shield angle of 200 reads back as -160, 200 - 360. Lives are back to the
            // saved 2 and the game is no longer over.
            assertEquals(List.of(2, false, -160f), List.of(shield.lives(), shield.over(), shield.angle()));
            saved.getCompound("shield_game").putInt("version", 2);
            shield.read(saved);
            // After the version is changed to 2, reading the tag gives a fresh game with 3 lives
            // and nothing blocked.
            assertEquals(List.of(3, 0), List.of(shield.lives(), shield.blocked()));
            // The difference between 350 and 10 wraps around 0 and is 20, not 340.
            assertEquals(20, ShieldGame.difference(350, 10));
        }
    }

    /** A running snake game loaded from saved state (cells are x + 24 * y). */
    private static DiskComputerModule snake(Game game, int food, int direction, int... cells) {
        CompoundTag tag = new CompoundTag();
        // Only the tags needed for a running, powered snake game are set; everything else keeps
        // the loadData defaults.
        tag.putInt("disk_mode", DiskComputerModule.Mode.SNAKE.ordinal());
        tag.putBoolean("disk_power", true);
        tag.putIntArray("game_snake", cells);
        tag.putInt("game_food", food);
        tag.putInt("game_direction", direction);
        DiskComputerModule computer = new DiskComputerModule(0, 0);
        computer.loadData(tag, game.level.registryAccess());
        return computer;
    }

    /** Presses the keys, then lets one snake step happen. */
    private static void step(Game game, DiskComputerModule computer, int... keys) {
        ListTag events = new ListTag();
        for (int key : keys) {
            CompoundTag event = new CompoundTag();
            event.putInt("key", key);
            // Action 1 is a key press, so each listed key arrives as pressed.
            event.putInt("action", 1);
            events.add(event);
        }
        // Key events carry the current game time, which the module compares against when it steps.
        computer.keyboard(events, game.level.getGameTime());
        game.tick(4);
        // The module is not on a panel, so its tick is called by hand with a zero position and a
        // null third argument.
        computer.tick(game.level, BlockPos.ZERO, null);
    }

    /** Job 24: snake moves, takes one turn per step and no reversal, grows and scores on food, dies on walls and its body but not its tail; state saves. */
    @Test
    void snakeRules() {
        try (Game game = new Game()) {
            DiskComputerModule computer = snake(game, 201, 0, 200, 199, 198);
            // Head 200 is x 8, y 8 and is moving +x. A (65) would reverse into the body and is
            // ignored. The snake steps onto food 201 and grows to four cells, scoring 1.
            step(game, computer, 65);
            assertEquals(List.of(201, 200, 199, 198), computer.snake());
            assertEquals(1, computer.score());
            assertFalse(computer.snake().contains(computer.food()));
            // Only the first of two turns in one step is taken: S moves the head down a row from
            // 201 to 225.
            step(game, computer, 83, 87);
            assertEquals(225, computer.snake().getFirst());
            CompoundTag saved = new CompoundTag();
            computer.saveData(saved, game.level.registryAccess());
            DiskComputerModule loaded = new DiskComputerModule(0, 0);
            loaded.loadData(saved, game.level.registryAccess());
            // A saved and reloaded game keeps its body, score and food, and it continues down to
            // 249 without any key.
            assertEquals(List.of(computer.snake(), 1, computer.food()), List.of(loaded.snake(), loaded.score(), loaded.food()));
            step(game, loaded);
            assertEquals(249, loaded.snake().getFirst());

            // Head 143 is x 23, y 5, at the right edge, so D runs into the wall, which ends the
            // game and pauses it.
            DiskComputerModule wall = snake(game, 0, 0, 143, 142, 141);
            step(game, wall, 68);
            assertTrue(wall.gameOver() && wall.paused());
            // R starts a new game at cells 201, 200, 199.
            step(game, wall, 82);
            assertEquals(List.of(201, 200, 199), wall.snake());
            assertFalse(wall.gameOver());

            // The head at 200 moves into 201, the tail's cell. It is allowed because the tail
            // moves away in the same step.
            DiskComputerModule chase = snake(game, 0, 3, 200, 224, 225, 201);
            step(game, chase, 68);
            assertEquals(List.of(201, 200, 224, 225), chase.snake());
            // With 177 added as the new tail, 201 is body rather than tail, so the same move ends
            // the game.
            DiskComputerModule bite = snake(game, 0, 3, 200, 224, 225, 201, 177);
            step(game, bite, 68);
            assertTrue(bite.gameOver());
        }
    }
}
