/*
 * Generates a seeded maze on a 47×31 grid and moves a marker from the farthest border room toward
 * the fixed centre goal. reset carves the maze and picks the start, and restore rebuilds the maze
 * only when the seed changes. key tracks which WASD keys are held, and tick advances the marker at
 * most one cell every three ticks. Cells with both coordinates odd are rooms; other cells are
 * walls unless carved as passages between adjacent rooms.
 */
package dev.ralvebex.module;

import java.util.Arrays;
import java.util.Random;

import org.lwjgl.glfw.GLFW;

/** Generated maze steered by WASD; the most recently pressed held key sets the direction. */
public final class MazeGame {
	public static final int WIDTH = 47, HEIGHT = 31;
	public static final int GOAL_X = 23, GOAL_Y = 15;
	/**
	 * Direction index 0–3 matches W, S, A, D, which move up, down, left and right.
	 */
	private static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};

	private boolean[] paths;
	private final boolean[] held = new boolean[4];
	private long seed, nextMove = Long.MIN_VALUE;
	private int x, y, startX, startY, moves, preferred = -1, startDistance;

	public boolean initialized() { return paths != null; }
	public long seed() { return seed; }
	public int x() { return x; }
	public int y() { return y; }
	public int moves() { return moves; }
	public int startDistance() { return startDistance; }
	public boolean won() { return initialized() && x == GOAL_X && y == GOAL_Y; }
	public boolean open(int cellX, int cellY) {
		return paths != null && cellX >= 0 && cellX < WIDTH && cellY >= 0 && cellY < HEIGHT && paths[cellX + cellY * WIDTH];
	}

	public void reset(long newSeed) {
		seed = newSeed;
		paths = new boolean[WIDTH * HEIGHT];
		var random = new Random(newSeed);
		// The stack holds at most the 23×15 = 345 rooms, since each room is pushed once when it is
		// first carved.
		int[] stack = new int[(WIDTH - 1) / 2 * ((HEIGHT - 1) / 2)], choices = new int[4];
		int top = 0;
		stack[0] = WIDTH + 1;
		paths[stack[0]] = true;
		// Depth-first backtracking from room (1,1) carves a path to a random unvisited room two
		// cells away and opens the wall between them. It pops when no unvisited room is left. The
		// same seed gives the same maze.
		while (top >= 0) {
			int cell = stack[top], cx = cell % WIDTH, cy = cell / WIDTH, choiceCount = 0;
			for (int i = 0; i < 4; i++) {
				int nx = cx + DX[i] * 2, ny = cy + DY[i] * 2;
				if (nx > 0 && nx < WIDTH - 1 && ny > 0 && ny < HEIGHT - 1 && !paths[nx + ny * WIDTH])
					choices[choiceCount++] = i;
			}
			if (choiceCount == 0) { top--; continue; }
			int choice = choices[random.nextInt(choiceCount)];
			int nx = cx + DX[choice] * 2, ny = cy + DY[choice] * 2;
			paths[cx + DX[choice] + (cy + DY[choice]) * WIDTH] = true;
			paths[nx + ny * WIDTH] = true;
			stack[++top] = nx + ny * WIDTH;
		}

		// Breadth-first search from the goal picks the farthest odd border cell as the start.
		int[] queue = new int[paths.length], distance = new int[paths.length];
		Arrays.fill(distance, -1);
		int q = 0, qLast = 0, goal = GOAL_X + GOAL_Y * WIDTH;
		queue[qLast++] = goal;
		distance[goal] = 0;
		startDistance = -1;
		while (q < qLast) {
			int cell = queue[q++], cx = cell % WIDTH, cy = cell / WIDTH;
			boolean border = cx == 1 || cx == WIDTH - 2 || cy == 1 || cy == HEIGHT - 2;
			// The strict comparison keeps the first room found at the greatest distance;
			// startDistance ends as that room's step count to the goal.
			if (border && (cx & 1) == 1 && (cy & 1) == 1 && distance[cell] > startDistance) {
				startDistance = distance[cell];
				startX = cx;
				startY = cy;
			}
			for (int i = 0; i < 4; i++) {
				int nx = cx + DX[i], ny = cy + DY[i], next = nx + ny * WIDTH;
				if (open(nx, ny) && distance[next] < 0) {
					distance[next] = distance[cell] + 1;
					queue[qLast++] = next;
				}
			}
		}
		x = startX;
		y = startY;
		moves = 0;
		release();
	}

	public void restore(long newSeed, int cellX, int cellY, int stepCount) {
		if (!initialized() || seed != newSeed) reset(newSeed);
		// A saved position that is not open falls back to the start; the step count is clamped to
		// 0–1,000,000.
		if (open(cellX, cellY)) { x = cellX; y = cellY; }
		else { x = startX; y = startY; }
		moves = Math.clamp(stepCount, 0, 1_000_000);
	}

	public static boolean movementKey(int key) { return key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_D; }
	public void key(int key, int action) {
		int index = switch (key) { case GLFW.GLFW_KEY_W -> 0; case GLFW.GLFW_KEY_S -> 1; case GLFW.GLFW_KEY_A -> 2; case GLFW.GLFW_KEY_D -> 3; default -> -1; };
		if (index < 0) return;
		// Action 0 releases and 1 presses; other actions, such as repeats, keep the key held
		// without changing the preference.
		held[index] = action != 0;
		if (action == 1) preferred = index;
		// When the preferred key is released, the highest-index held key takes over, so holding W
		// and D leaves D.
		if (preferred < 0 || !held[preferred]) {
			preferred = -1;
			for (int i = 0; i < 4; i++) if (held[i]) preferred = i;
		}
	}

	public boolean tick(long tick) {
		if (!initialized() || won() || preferred < 0 || tick < nextMove) return false;
		// The three-tick cooldown starts even when a wall blocks the move.
		nextMove = tick + 3L;
		int nx = x + DX[preferred], ny = y + DY[preferred];
		if (!open(nx, ny)) return false;
		x = nx;
		y = ny;
		moves++;
		return true;
	}

	public void release() {
		Arrays.fill(held, false);
		preferred = -1;
		nextMove = Long.MIN_VALUE;
	}
}
