// Stand-in for Minecraft's BitSetDiscreteVoxelShape: a cell grid stored in a BitSet.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet cells;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        cells = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) { return (x * ySize + y) * zSize + z; }

    @Override public boolean isFull(int x, int y, int z) { return cells.get(index(x, y, z)); }
    /**
     * Sets only the cell. Minecraft's version also widens the shape's filled bounds.
     */
    @Override public void fill(int x, int y, int z) { cells.set(index(x, y, z)); }
}
