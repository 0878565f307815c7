// Stand-in for Ponder's PonderScene: runs a storyboard's instructions tick by tick against a level, and records the builder calls.
package net.createmod.ponder.foundation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.instruction.TickingInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PonderScene {
    private final Level world;
    public final List<String> log = new ArrayList<>();
    private final ArrayDeque<TickingInstruction> schedule = new ArrayDeque<>();
    private final List<TickingInstruction> active = new ArrayList<>();
    private final Map<BlockPos, BlockState> originals = new HashMap<>();
    private TickingInstruction blocker;

    public PonderScene(Level world) {
        this.world = world;
    }

    public Level getWorld() {
        return world;
    }

    // Builds the storyboard into this scene's schedule.
    public PonderScene build(PonderStoryBoard storyBoard) {
        storyBoard.program(new SceneBuilder(this), new SceneBuildingUtil());
        return this;
    }

    public void schedule(TickingInstruction instruction) {
        schedule.add(instruction);
    }

    // Starts scheduled instructions until one blocks, then ticks every running one.
    public void tick() {
        while (!schedule.isEmpty() && (blocker == null || blocker.isComplete())) {
            TickingInstruction next = schedule.poll();
            active.add(next);
            blocker = next.isBlocking() ? next : null;
        }
        for (TickingInstruction instruction : List.copyOf(active)) instruction.tick(this);
        active.removeIf(TickingInstruction::isComplete);
    }

    public boolean isFinished() {
        return schedule.isEmpty() && active.isEmpty();
    }

    // Ticks until every instruction is done; returns the number of ticks taken.
    public int runToEnd() {
        int ticks = 0;
        while (!isFinished()) {
            tick();
            ticks++;
        }
        return ticks;
    }

    // Sets a block and remembers the first state it replaced, for restoreBlocks.
    public void setBlock(BlockPos pos, BlockState state) {
        originals.putIfAbsent(pos, world.getBlockState(pos));
        world.setBlock(pos, state, 3);
    }

    public void restoreBlock(BlockPos pos) {
        BlockState original = originals.remove(pos);
        if (original != null) world.setBlock(pos, original, 3);
    }
}
