/*
 * Decides whether a module's footprint can sit on a panel face when it may spill across block
 * seams onto neighbouring panels lying in the same plane. fits and the public collides build the
 * owner Surface, compute the footprint, and gather Patches that map each nearby coplanar panel's
 * area into the owner's 2D coordinates. Coverage is checked by subtracting patch rectangles from
 * the footprint boxes, and collision by overlapping the footprint with other modules' projected
 * footprints. Steering wheels with any nonzero shift only need a small anchor square to be
 * supported.
 */
package dev.ralvebex.panel;

import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.FlatAABB;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector2i;
import org.joml.Vector3f;

public final class SeamedPlacement {
    /**
     * Tolerance for floating comparisons, so shared edges and exact borders are not counted as
     * overlap or overhang.
     */
    private static final double EPS = 0.0001;

    private SeamedPlacement() {
    }

    /**
     * Width and height are in the same units as module footprints, which are in sixteenths of a
     * block given the scaling in patches.
     */
    private record Surface(AbstractPanelBlockEntity panel, Direction face, PanelSurface frame,
                           double width, double height) {
    }

    /**
     * Affine map from a surface's local coordinates into the owner's: (x, y) is the offset, and
     * (ux, uy) and (vx, vy) are where the local u and v axes land.
     */
    private record Patch(Surface surface, double x, double y, double ux, double uy, double vx, double vy) {
        /**
         * Maps all four corners and keeps their bounding box. For example, with ux=0, uy=1, vx=-1,
         * vy=0 and offset zero, box (0,0,2,1) has corners (0,0), (0,2), (-1,0), (-1,2) and becomes
         * (-1,0,0,2).
         */
        FlatAABB project(FlatAABB box) {
            double x0 = x + box.minX * ux + box.minY * vx;
            double y0 = y + box.minX * uy + box.minY * vy;
            double x1 = x + box.maxX * ux + box.minY * vx;
            double y1 = y + box.maxX * uy + box.minY * vy;
            double x2 = x + box.minX * ux + box.maxY * vx;
            double y2 = y + box.minX * uy + box.maxY * vy;
            double x3 = x + box.maxX * ux + box.maxY * vx;
            double y3 = y + box.maxX * uy + box.maxY * vy;
            return new FlatAABB(
                    Math.min(Math.min(x0, x1), Math.min(x2, x3)),
                    Math.min(Math.min(y0, y1), Math.min(y2, y3)),
                    Math.max(Math.max(x0, x1), Math.max(x2, x3)),
                    Math.max(Math.max(y0, y1), Math.max(y2, y3)));
        }
    }

    /**
     * For stock panels the face argument is not used: the frame comes from the base matrix (origin
     * is the image of zero, u, n and v are the images of x, y and z), and the face is the
     * direction nearest n. Returns null for unsupported stock panels.
     */
    private static Surface surface(AbstractPanelBlockEntity panel, Direction face) {
        if (panel instanceof UltraPanelBlockEntity ultra) {
            Vector2i size = ultra.size(face);
            return new Surface(panel, face, ultra.surface(face), size.x, size.y);
        }
        if (!StockPanelSupport.supported(panel)) return null;
        Matrix4f matrix = StockPanelSupport.base(panel);
        Vec3 origin = new Vec3(matrix.transformPosition(new Vector3f()));
        Vec3 u = new Vec3(matrix.transformDirection(new Vector3f(1, 0, 0)));
        Vec3 n = new Vec3(matrix.transformDirection(new Vector3f(0, 1, 0)));
        Vec3 v = new Vec3(matrix.transformDirection(new Vector3f(0, 0, 1)));
        Vector2i size = panel.getContentArea();
        return new Surface(panel, Direction.getNearest(n.x, n.y, n.z),
                new PanelSurface(origin, u, n, v), size.x, size.y);
    }

    public static PolyVoxel footprint(AbstractPanelBlockEntity panel, Module module,
                                      Direction face, int turn) {
        return panel instanceof UltraPanelBlockEntity ultra
                ? ultra.placementFootprint(module, turn, module.getPos().x, module.getPos().y, ultra.bounds())
                : StockPanelSupport.footprint(module, turn);
    }

    /**
     * Track levers and shifted wheels always count as overhanging; anything else overhangs when
     * its footprint bounds leave [0,width]x[0,height] by more than EPS.
     */
    public static boolean overhang(AbstractPanelBlockEntity panel, Module module) {
        if (module instanceof TrackControlLeverModule) return true;
        if (module instanceof SteeringWheelModule wheel && (wheel.shiftX() != 0 || wheel.shiftY() != 0 || wheel.shiftZ() != 0)) return true;
        // Stock panels are treated as a single UP face.
        Direction face = panel instanceof UltraPanelBlockEntity ultra ? ultra.face(module) : Direction.UP;
        int turn = panel instanceof UltraPanelBlockEntity ultra ? ultra.turn(module) : StockPanelSupport.turn(panel, module);
        Surface owner = surface(panel, face);
        if (owner == null) return false;
        FlatAABB b = footprint(panel, module, face, turn).getBounds();
        return b.minX < -EPS || b.minY < -EPS || b.maxX > owner.width + EPS || b.maxY > owner.height + EPS;
    }

    /**
     * The first patch is the owner itself with the identity map. Radius is the footprint's largest
     * extent in blocks plus one, clamped to 1..3; an extent of 20 gives ceil(20/16)+1 = 3.
     */
    private static List<Patch> patches(Surface owner, PolyVoxel shape) {
        ArrayList<Patch> result = new ArrayList<>();
        result.add(new Patch(owner, 0, 0, 1, 0, 0, 1));
        Level level = owner.panel.getLevel();
        // Without a level no neighbours can be looked up, so only the owner's own surface supports
        // the module.
        if (level == null) return result;
        FlatAABB bounds = shape.getBounds();
        int radius = Math.clamp((int) Math.ceil(Math.max(Math.max(Math.abs(bounds.minX), Math.abs(bounds.minY)),
                Math.max(bounds.maxX, bounds.maxY)) / 16.0) + 1, 1, 3);
        Direction u = Direction.getNearest(owner.frame.u().x, owner.frame.u().y, owner.frame.u().z);
        Direction v = Direction.getNearest(owner.frame.v().x, owner.frame.v().y, owner.frame.v().z);
        // Frame origins are block-relative, so both sides are shifted to world positions before
        // they are compared.
        Vec3 origin = owner.frame.origin().add(Vec3.atLowerCornerOf(owner.panel.getBlockPos()));
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                if (x == 0 && y == 0) continue;
                BlockPos pos = owner.panel.getBlockPos().relative(u, x).relative(v, y);
                // Positions whose chunk is not loaded are skipped, as are blocks that are not
                // panels.
                if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)) continue;
                Surface other = surface(panel, owner.face);
                // Neighbours must face the same way, and the next check requires them to lie in
                // the same plane, within EPS.
                if (other == null || other.frame.normal().dot(owner.frame.normal()) < 0.99999) continue;
                Vec3 point = other.frame.origin().add(Vec3.atLowerCornerOf(pos)).subtract(origin);
                if (Math.abs(point.dot(owner.frame.normal())) > EPS) continue;
                // The offset in blocks is scaled by 16 into footprint units, and the axis entries
                // are dot products, so a neighbour rotated within the plane still maps correctly.
                result.add(new Patch(other, point.dot(owner.frame.u()) * 16.0, point.dot(owner.frame.v()) * 16.0,
                        other.frame.u().dot(owner.frame.u()), other.frame.u().dot(owner.frame.v()),
                        other.frame.v().dot(owner.frame.u()), other.frame.v().dot(owner.frame.v())));
            }
        }
        return result;
    }

    /**
     * The left and right strips take the box's full height and the lower and upper strips only the
     * overlap's x range, so the pieces never overlap. For example, box (0,0,10,10) minus cover
     * (4,4,20,6) leaves (0,0,4,10), (4,0,10,4) and (4,6,10,10).
     */
    private static List<FlatAABB> subtract(List<FlatAABB> input, FlatAABB cover) {
        ArrayList<FlatAABB> out = new ArrayList<>();
        for (FlatAABB box : input) {
            double x0 = Math.max(box.minX, cover.minX), y0 = Math.max(box.minY, cover.minY);
            double x1 = Math.min(box.maxX, cover.maxX), y1 = Math.min(box.maxY, cover.maxY);
            if (x1 - x0 <= EPS || y1 - y0 <= EPS) {
                out.add(box);
                continue;
            }
            if (x0 - box.minX > EPS) out.add(new FlatAABB(box.minX, box.minY, x0, box.maxY));
            if (box.maxX - x1 > EPS) out.add(new FlatAABB(x1, box.minY, box.maxX, box.maxY));
            if (y0 - box.minY > EPS) out.add(new FlatAABB(x0, box.minY, x1, y0));
            if (box.maxY - y1 > EPS) out.add(new FlatAABB(x0, y1, x1, box.maxY));
        }
        return out;
    }

    /**
     * Each footprint box must be used up by subtracting every patch's whole surface rectangle in
     * turn; any leftover area lies over no panel, so the result is false.
     */
    private static boolean covered(PolyVoxel shape, List<Patch> patches) {
        for (FlatAABB box : shape.getBoxes()) {
            List<FlatAABB> remainder = List.of(box);
            for (Patch patch : patches) {
                remainder = subtract(remainder, patch.project(new FlatAABB(0, 0, patch.surface.width, patch.surface.height)));
                if (remainder.isEmpty()) break;
            }
            if (!remainder.isEmpty()) return false;
        }
        return true;
    }

    private static boolean collides(AbstractPanelBlockEntity panel, Module module,
                                    PolyVoxel shape, List<Patch> patches) {
        // A wheel shifted along Y never collides, and such wheels are also ignored as obstacles
        // below.
        if (module instanceof SteeringWheelModule wheel && Math.abs(wheel.shiftY()) > EPS) return false;
        for (Patch patch : patches) {
            for (Module other : patch.surface.panel.getModules().values()) {
                // Skips the module itself and modules on other faces of an ultra panel.
                if (other == module || other instanceof SteeringWheelModule wheel && Math.abs(wheel.shiftY()) > EPS
                        || patch.surface.panel instanceof UltraPanelBlockEntity ultra && ultra.face(other) != patch.surface.face) continue;
                int turn = patch.surface.panel instanceof UltraPanelBlockEntity ultra
                        ? ultra.turn(other) : StockPanelSupport.turn(patch.surface.panel, other);
                for (FlatAABB b : footprint(patch.surface.panel, other, patch.surface.face, turn).getBoxes()) {
                    FlatAABB projected = patch.project(b);
                    for (FlatAABB a : shape.getBoxes()) {
                        // Strict overlap beyond EPS on both axes, so footprints that only touch at
                        // an edge are allowed.
                        if (a.minX < projected.maxX - EPS && a.maxX > projected.minX + EPS
                                && a.minY < projected.maxY - EPS && a.maxY > projected.minY + EPS) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A shifted wheel only needs its anchor square, the 2x2 area at (x+4, y+4) to (x+6, y+6) from
     * its position, to be supported; position (10,3) gives (14,7,16,9). Other modules must stay
     * within -48..64 in both axes.
     */
    public static boolean fits(AbstractPanelBlockEntity panel, Module module, Direction face, int turn) {
        Surface owner = surface(panel, face);
        if (owner == null) return false;
        PolyVoxel shape = footprint(panel, module, face, turn);
        FlatAABB bounds = shape.getBounds();
        if (module instanceof SteeringWheelModule wheel && (wheel.shiftX() != 0 || wheel.shiftY() != 0 || wheel.shiftZ() != 0)) {
            PolyVoxel anchor = new PolyVoxel(new FlatAABB(
                    module.getPos().x + 4, module.getPos().y + 4,
                    module.getPos().x + 6, module.getPos().y + 6));
            List<Patch> patches = patches(owner, shape);
            return covered(anchor, patches) && !collides(panel, module, shape, patches);
        }
        if (bounds.minX < -48 || bounds.minY < -48 || bounds.maxX > 64 || bounds.maxY > 64) return false;
        List<Patch> patches = patches(owner, shape);
        return covered(shape, patches) && !collides(panel, module, shape, patches);
    }

    /**
     * A face with no surface counts as colliding, so callers reject the placement.
     */
    public static boolean collides(AbstractPanelBlockEntity panel, Module module, Direction face, int turn) {
        Surface owner = surface(panel, face);
        if (owner == null) return true;
        PolyVoxel shape = footprint(panel, module, face, turn);
        return collides(panel, module, shape, patches(owner, shape));
    }
}
