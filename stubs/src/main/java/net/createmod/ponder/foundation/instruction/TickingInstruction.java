// Stand-in for Ponder's TickingInstruction: a scene instruction that lasts a number of ticks, optionally holding back the ones after it.
package net.createmod.ponder.foundation.instruction;

import net.createmod.ponder.foundation.PonderScene;

public class TickingInstruction {
    private final boolean blocking;
    protected int totalTicks;
    protected int remainingTicks;

    public TickingInstruction(boolean blocking, int ticks) {
        this.blocking = blocking;
        totalTicks = remainingTicks = ticks;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isComplete() {
        return remainingTicks <= 0;
    }

    public void tick(PonderScene scene) {
        if (remainingTicks > 0) remainingTicks--;
    }
}
