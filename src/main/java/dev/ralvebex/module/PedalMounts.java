/*
 * Precomputes, at class load, the transforms for the three pedal kinds: one matrix per quarter
 * turn about X, and a flat footprint per turn and horizontal facing. Each matrix turns the pedal
 * about its own centre, flips it half a turn about Y, then lifts it so the lowest bound corner
 * rests at y = 0. Each footprint runs the same bounds through that matrix plus a shifted Y
 * rotation, then takes the X/Z extent in pixels. The lookups wrap turns with floorMod and the
 * facing with & 3 before indexing the cached arrays.
 */
package dev.ralvebex.module;

import moth.boxxed.panels.util.FlatAABB;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PedalMounts {
    /**
     * Indexed by [pedalIndex][turn].
     */
    private static final Matrix4f[][] MATRICES = new Matrix4f[3][4];
    /**
     * Indexed by [pedalIndex][turn][normal].
     */
    private static final FlatAABB[][][] FOOTPRINTS = new FlatAABB[3][4][4];

    static {
        for (var kind : new UltraModules.Kind[]{UltraModules.Kind.PEDAL, UltraModules.Kind.PEDAL_2, UltraModules.Kind.PEDAL_3}) {
            int index = ImportedModuleShapes.pedalIndex(kind);
            AABB baseBounds = ImportedModuleShapes.PEDALS[index].bounds();
            // For index 2, the bounds become the union of every PEDAL3_STEPS box instead of the
            // PEDALS entry.
            var bounds = index == 2 ? ImportedModuleShapes.PEDAL3_STEPS[0].bounds() : baseBounds;
            if (index == 2) {
                for (VoxelShape step : ImportedModuleShapes.PEDAL3_STEPS) bounds = bounds.minmax(step.bounds());
            }
            // width / 32 is half of width / 16, the centre in block units; a width of 10 gives
            // 0.3125.
            float cx = kind.width / 32f;
            float cz = kind.depth / 32f;
            for (int turn = 0; turn < 4; turn++) {
                var base = new Matrix4f().translation(cx, 0, cz).rotateX((float) (turn * Math.PI / 2))
                        .rotateY((float) Math.PI).translate(-cx, 0, -cz);
                // Turn 0 is never lifted, and minY starts at 0, so the lift -minY is never
                // negative.
                float minY = 0;
                if (turn != 0) {
                    // Bits 0, 1 and 2 of corner choose min or max on x, y and z, covering all
                    // eight box corners.
                    for (int corner = 0; corner < 8; corner++) {
                        var point = base.transformPosition(new Vector3f(
                                (float) ((corner & 1) == 0 ? bounds.minX : bounds.maxX),
                                (float) ((corner & 2) == 0 ? bounds.minY : bounds.maxY),
                                (float) ((corner & 4) == 0 ? bounds.minZ : bounds.maxZ)));
                        minY = Math.min(minY, point.y);
                    }
                }
                // The lift is applied after base, raising the lowest transformed corner to y = 0.
                MATRICES[index][turn] = new Matrix4f().translation(0, -minY, 0).mul(base);
                for (int normal = 0; normal < 4; normal++) {
                    // Shift before each quarter turn about Y so the footprint stays in positive coordinates.
                    var oriented = new Matrix4f();
                    float kindWidth = kind.width / 16f;
                    float kindDepth = kind.depth / 16f;
                    // Normal 2 sends (x, z) to (-x, -z), and the shift by (width, depth) blocks
                    // moves a box spanning 0..width back onto 0..width.
                    switch (normal) {
                        case 1 -> oriented.translate(0, 0, kindWidth);
                        case 2 -> oriented.translate(kindWidth, 0, kindDepth);
                        case 3 -> oriented.translate(kindDepth, 0, 0);
                        default -> {}
                    }
                    // The result is shift, then rotation, then the mount matrix, so the shift is
                    // applied to points last.
                    oriented.rotateY((float) (normal * Math.PI / 2)).mul(MATRICES[index][turn]);
                    FOOTPRINTS[index][turn][normal] = project(oriented, bounds.minX, bounds.minY,
                            bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ);
                }
            }
        }
    }

    /**
     * Keeps only the X and Z extent of the eight transformed corners, scaled by 16 into pixels; Y
     * is dropped.
     */
    private static FlatAABB project(Matrix4f matrix, double minX, double minY, double minZ,
                                    double maxX, double maxY, double maxZ) {
        // The extremes start at the infinities, so the first corner sets all four.
        double left = Double.POSITIVE_INFINITY, top = left, right = Double.NEGATIVE_INFINITY, bottom = right;
        var point = new Vector3f();
        for (int corner = 0; corner < 8; corner++) {
            matrix.transformPosition(point.set(
                    (float) ((corner & 1) == 0 ? minX : maxX),
                    (float) ((corner & 2) == 0 ? minY : maxY),
                    (float) ((corner & 4) == 0 ? minZ : maxZ)));
            left = Math.min(left, point.x * 16);
            top = Math.min(top, point.z * 16);
            right = Math.max(right, point.x * 16);
            bottom = Math.max(bottom, point.z * 16);
        }
        return new FlatAABB(snap(left), snap(top), snap(right), snap(bottom));
    }

    /**
     * Rounds only values within 1e-5 of an integer, absorbing rotation float error: 9.9999995
     * becomes 10.0, while 3.5 stays 3.5.
     */
    private static double snap(double value) {
        double rounded = Math.rint(value);
        return Math.abs(value - rounded) < 1.0e-5 ? rounded : value;
    }

    /**
     * floorMod wraps negative turns, so -1 becomes 3. The cached instance is returned, not a copy.
     */
    public static Matrix4f matrix(UltraModules.Kind kind, int turns) {
        return MATRICES[ImportedModuleShapes.pedalIndex(kind)][Math.floorMod(turns, 4)];
    }

    public static FlatAABB footprint(UltraModules.Kind kind, int turns, int normal) {
        // normal & 3 maps any int into 0..3, so 5 becomes 1 and -1 becomes 3.
        return FOOTPRINTS[ImportedModuleShapes.pedalIndex(kind)][Math.floorMod(turns, 4)][normal & 3];
    }

    private PedalMounts() {}
}
