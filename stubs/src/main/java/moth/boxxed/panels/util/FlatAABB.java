// Stand-in for Dash Panels' FlatAABB: an immutable 2D box in panel pixels.
package moth.boxxed.panels.util;

public final class FlatAABB {
    public final double minX, minY, maxX, maxY;

    public FlatAABB(double minX, double minY, double maxX, double maxY) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
    }

    public double sizeX() { return maxX - minX; }
    public double sizeY() { return maxY - minY; }

    public FlatAABB move(double x, double y) { return new FlatAABB(minX + x, minY + y, maxX + x, maxY + y); }

    /** True on an overlap of positive area. */
    public boolean intersects(FlatAABB o) { return minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY; }
}
