// Stand-in for Minecraft's ArrayVoxelShape: a shape of grid cells whose edges lie at the given coordinates.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class ArrayVoxelShape extends VoxelShape {
    /**
     * Each filled cell stays a separate box, unlike Minecraft, whose toAabbs merges neighbouring
     * cells into larger boxes.
     */
    public ArrayVoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) { super(cells(shape, xs, ys, zs)); }

    private static List<AABB> cells(DiscreteVoxelShape s, double[] xs, double[] ys, double[] zs) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = 0; x < s.xSize; x++)
            for (int y = 0; y < s.ySize; y++)
                for (int z = 0; z < s.zSize; z++)
                    if (s.isFull(x, y, z)) boxes.add(new AABB(xs[x], ys[y], zs[z], xs[x + 1], ys[y + 1], zs[z + 1]));
        return boxes;
    }
}
