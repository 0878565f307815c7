// Stand-in for Minecraft's BooleanOp: how two shapes join (only OR is used).
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean first, boolean second);
}
