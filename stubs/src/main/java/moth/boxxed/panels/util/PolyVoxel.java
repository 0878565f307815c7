// Stand-in for Dash Panels' PolyVoxel: a module footprint made of 2D boxes in panel pixels.
package moth.boxxed.panels.util;

import java.util.ArrayList;
import java.util.List;

public class PolyVoxel {
    private final List<FlatAABB> boxes = new ArrayList<>();

    public PolyVoxel() {}
    public PolyVoxel(FlatAABB box) { add(box); }
    /** Corner coordinates: minX, minY, maxX, maxY. */
    public PolyVoxel(int minX, int minY, int maxX, int maxY) { add(new FlatAABB(minX, minY, maxX, maxY)); }

    public void add(FlatAABB box) { boxes.add(box); }

    public List<FlatAABB> getBoxes() { return boxes; }

    /** Union bounds; an empty footprint gives a zero box. */
    public FlatAABB getBounds() {
        if (boxes.isEmpty()) return new FlatAABB(0, 0, 0, 0);
        double a = Double.MAX_VALUE, b = Double.MAX_VALUE, c = -Double.MAX_VALUE, d = -Double.MAX_VALUE;
        for (FlatAABB box : boxes) { a = Math.min(a, box.minX); b = Math.min(b, box.minY); c = Math.max(c, box.maxX); d = Math.max(d, box.maxY); }
        return new FlatAABB(a, b, c, d);
    }

    public boolean collides(PolyVoxel other) {
        for (FlatAABB a : boxes) for (FlatAABB b : other.boxes) if (a.intersects(b)) return true;
        return false;
    }
}
