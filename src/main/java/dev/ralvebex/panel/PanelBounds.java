package dev.ralvebex.panel;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where the Ultra-Panel box lives inside the block's unit cube, in pixels, min..max.
 * Every extent lies within 0..16 and every min is below its max.
 */
public record PanelBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public PanelBounds {
        // Each min must be below its max, so every extent is at least one pixel and lies within
        // 0..16.
        if (minX < 0 || minY < 0 || minZ < 0 || maxX > 16 || maxY > 16 || maxZ > 16
                || minX >= maxX || minY >= maxY || minZ >= maxZ) {
            throw new IllegalArgumentException("Invalid panel bounds");
        }
    }

    /** A box inset by 'inset' pixels on every face. */
    public static PanelBounds uniform(int inset) {
        // Only insets 0..7 are valid. An inset of 8 makes min equal max, and a negative inset goes
        // outside 0..16; both throw.
        return new PanelBounds(inset, inset, inset, 16 - inset, 16 - inset, 16 - inset);
    }

    public int xSize() {
        return maxX - minX;
    }

    public int ySize() {
        return maxY - minY;
    }

    public int zSize() {
        return maxZ - minZ;
    }

    /** How far this panel sits off the block boundary on 'face', in pixels. */
    public int inset(Direction face) {
        // 0 means the panel is flush with the block boundary on that face. PanelConnections relies
        // on this.
        return switch (face) {
            case WEST -> minX;
            case EAST -> 16 - maxX;
            case DOWN -> minY;
            case UP -> 16 - maxY;
            case NORTH -> minZ;
            case SOUTH -> 16 - maxZ;
        };
    }

    /**
     * The same extents with one face relocated by 'pixelsInward' (negative pulls it out),
     * or this unchanged if the result would be invalid.
     */
    public PanelBounds moveFace(Direction face, int pixelsInward) {
        // An invalid result leaves the bounds unchanged instead of throwing. For example, pulling
        // WEST out by 1 when minX is 0 returns this.
        try {
            return switch (face) {
                case WEST -> new PanelBounds(minX + pixelsInward, minY, minZ, maxX, maxY, maxZ);
                case EAST -> new PanelBounds(minX, minY, minZ, maxX - pixelsInward, maxY, maxZ);
                case DOWN -> new PanelBounds(minX, minY + pixelsInward, minZ, maxX, maxY, maxZ);
                case UP -> new PanelBounds(minX, minY, minZ, maxX, maxY - pixelsInward, maxZ);
                case NORTH -> new PanelBounds(minX, minY, minZ + pixelsInward, maxX, maxY, maxZ);
                case SOUTH -> new PanelBounds(minX, minY, minZ, maxX, maxY, maxZ - pixelsInward);
            };
        } catch (IllegalArgumentException degenerate) {
            return this;
        }
    }

    public int[] toArray() {
        return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * The order must match toArray. A wrong length or an invalid range gives the fallback.
     */
    public static PanelBounds fromArray(int[] values, PanelBounds fallback) {
        if (values.length != 6) {
            return fallback;
        }
        try {
            return new PanelBounds(values[0], values[1], values[2], values[3], values[4], values[5]);
        } catch (IllegalArgumentException corrupt) {
            return fallback;
        }
    }

    public VoxelShape shape() {
        // Pixels to block units for the collision and outline shape.
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }
}
