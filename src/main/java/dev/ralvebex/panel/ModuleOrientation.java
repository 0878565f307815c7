package dev.ralvebex.panel;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.PedalMounts;
import dev.ralvebex.module.SteeringWheelModule;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.content.panel.wall.WallPanelBlockEntity;
import moth.boxxed.panels.util.FlatAABB;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector2d;

/** Where a placed panel module sits and how it is turned on its panel. */
public final class ModuleOrientation {
    /** Panel-local centre of a module's footprint, before it is posed on its mount. */
    public static float renderCenterX(Module m) {
        // Dividing by 32 both halves the size and turns pixels into blocks: a size of 8 pixels
        // gives a centre of 0.25. The steering wheel uses its shape's midpoint instead.
        FlatAABB b = m.getShape().getBounds();
        return (m instanceof SteeringWheelModule)
                ? (float) (b.minX + b.maxX) / 32 : m.getSize().x / 32f;
    }

    public static float renderCenterZ(Module m) {
        FlatAABB b = m.getShape().getBounds();
        return (m instanceof SteeringWheelModule)
                ? (float) (b.minY + b.maxY) / 32 : m.getSize().y / 32f;
    }

    private ModuleOrientation() {
    }

    /**
     * Which way a floor or ceiling module should point when placed, as a number of
     * quarter-turns.
     *
     * The direction toward the player is compared along the surface's u and v axes and
     * the module faces the larger component. Faces off the y axis always get 0.
     */
    public static int facingPlayer(Direction face, PanelSurface frame, Vec3 eye, Vec3 hit) {
        if (face.getAxis() != Direction.Axis.Y)
            return 0;
        Vec3 toward = eye.subtract(hit);
        double tu = toward.dot(frame.u());
        double tv = toward.dot(frame.v());
        // On a tie, v wins. Positive u gives 1 and negative u gives 3. Positive v gives 0 and
        // negative v gives 2.
        if (Math.abs(tu) > Math.abs(tv))
            return tu >= 0 ? 1 : 3;
        return tv >= 0 ? 0 : 2;
    }

    /** A module's footprint in pixels once it has been turned, as panel u/v extents. */
    public static Vector2d size(Module module, int turn) {
        // Pedal footprints come from their mount and are already turned, so no swap is applied
        // here.
        if (module instanceof MachineModule pedal && pedal.kind.pedal()) {
            FlatAABB b = PedalMounts.footprint(pedal.kind, pedal.pedalMount(), turn);
            return new Vector2d(b.sizeX(), b.sizeY());
        }
        FlatAABB b = module.getShape().getBounds();
        // Odd turns swap the extents: 4×2 turned once is 2×4.
        return (turn & 1) == 0
                ? new Vector2d(b.sizeX(), b.sizeY())
                : new Vector2d(b.sizeY(), b.sizeX());
    }

    /** One corner of a module's layout space, turned about panel +y exactly as {@link #matrix} turns the model. */
    private static Vector2d rotate(double x, double y, double width, double height, int turn) {
        // Matches rotateY plus the translations in matrix. For turn 1 with width 4, (0,0) maps to
        // (0,4) and (4,2) maps to (2,0), inside a 2×4 box.
        return switch (turn & 3) {
            case 1 -> new Vector2d(y, width - x);
            case 2 -> new Vector2d(width - x, height - y);
            case 3 -> new Vector2d(height - y, x);
            default -> new Vector2d(x, y);
        };
    }

    /** Where a module occupies when anchored at 'x,y', as a grid. */
    public static PolyVoxel footprint(Module module, int turn, int x, int y) {
        if (module instanceof MachineModule pedal && pedal.kind.pedal())
            return new PolyVoxel(PedalMounts.footprint(pedal.kind, pedal.pedalMount(), turn).move(x, y));

        FlatAABB bounds = module.getShape().getBounds();
        PolyVoxel result = new PolyVoxel();
        // Disk computers occupy their placement shape, but that shape is still turned about the
        // bounds of the ordinary shape.
        PolyVoxel occupied = module instanceof DiskComputerModule computer
                ? computer.placementShape() : module.getShape();
        for (FlatAABB box : occupied.getBoxes()) {
            // Boxes are taken relative to the bounds' minimum so the footprint starts at the
            // anchor. Both corners are turned and re-ordered because a turn can swap which corner
            // is lower.
            Vector2d a = rotate(box.minX - bounds.minX, box.minY - bounds.minY,
                    bounds.sizeX(), bounds.sizeY(), turn);
            Vector2d b = rotate(box.maxX - bounds.minX, box.maxY - bounds.minY,
                    bounds.sizeX(), bounds.sizeY(), turn);
            result.add(new FlatAABB(Math.min(a.x, b.x) + x, Math.min(a.y, b.y) + y,
                    Math.max(a.x, b.x) + x, Math.max(a.y, b.y) + y));
        }
        return result;
    }

    /** {@link #matrix(Module, int, Direction)} with NORTH for modules on wall panels and UP otherwise. */
    public static Matrix4f matrix(Module module, int turn) {
        return matrix(module, turn,
                module.parentBlockEntity instanceof WallPanelBlockEntity ? Direction.NORTH : Direction.UP);
    }

    /** The panel-space pose of a module: moved to its position, turned about its own footprint, then mounted. */
    public static Matrix4f matrix(Module module, int turn, Direction face) {
        FlatAABB b = module.getShape().getBounds();
        // Pixels to blocks.
        float w = (float) b.sizeX() / 16, h = (float) b.sizeY() / 16;
        Matrix4f matrix = new Matrix4f()
                .translation(module.getPos().x / 16f, 0, module.getPos().y / 16f);
        // These offsets undo the rotation's move out of the positive quadrant. A quarter turn
        // sends x in [0,w] to z in [-w,0], so turn 1 shifts by w along z.
        switch (turn & 3) {
            case 1 -> matrix.translate(0, 0, w);
            case 2 -> matrix.translate(w, 0, h);
            case 3 -> matrix.translate(h, 0, 0);
        }
        // The model is first shifted so its bounds' minimum sits on the pivot, then turned, then
        // moved to its position.
        matrix.rotateY((float) ((turn & 3) * Math.PI / 2))
                .translate(-(float) b.minX / 16, 0, -(float) b.minY / 16);

        // Pedal and wheel mounts are applied last, in the module's own turned space.
        if (module instanceof MachineModule machine && machine.kind.pedal())
            matrix.mul(PedalMounts.matrix(machine.kind, machine.pedalMount()));
        if (module instanceof SteeringWheelModule wheel)
            matrix.mul(wheel.mountMatrix());
        return matrix;
    }
}
