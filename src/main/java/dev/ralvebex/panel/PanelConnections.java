package dev.ralvebex.panel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec3;

/** How neighbouring Ultra panels meet each other. */
public final class PanelConnections {
    private PanelConnections() {
    }

    /**
     * Whether the Ultra panel at 'pos' and the Ultra panel beyond 'edge' both reach the
     * shared block boundary and overlap across it.
     */
    public static boolean touching(LevelReader level, BlockPos pos, Direction edge) {
        // Both blocks must be Ultra panels; any other neighbour never connects.
        if (!(level.getBlockEntity(pos) instanceof UltraPanelBlockEntity self))
            return false;
        if (!(level.getBlockEntity(pos.relative(edge)) instanceof UltraPanelBlockEntity other))
            return false;
        // Both panels must sit flush against the shared boundary: this one on 'edge' and the
        // neighbour on the opposite side.
        if (self.bounds().inset(edge) != 0 || other.bounds().inset(edge.getOpposite()) != 0)
            return false;

        PanelBounds a = self.bounds();
        PanelBounds b = other.bounds();
        return switch (edge.getAxis()) {
            // Overlap is tested on the two axes perpendicular to the edge.
            case X -> overlap(a.minY(), a.maxY(), b.minY(), b.maxY()) && overlap(a.minZ(), a.maxZ(), b.minZ(), b.maxZ());
            case Y -> overlap(a.minX(), a.maxX(), b.minX(), b.maxX()) && overlap(a.minZ(), a.maxZ(), b.minZ(), b.maxZ());
            case Z -> overlap(a.minX(), a.maxX(), b.minX(), b.maxX()) && overlap(a.minY(), a.maxY(), b.minY(), b.maxY());
        };
    }

    private static boolean overlap(int minA, int maxA, int minB, int maxB) {
        // Strict comparison: spans that only meet, like 0..8 and 8..16, do not overlap.
        return minA < maxB && minB < maxA;
    }

    /**
     * Whether the panel's 'face' continues onto the touching panel beyond 'edge' with no
     * seam: same inset on that face and the same span along the face's other axis.
     */
    public static boolean seamless(UltraPanelBlockEntity panel, Direction face, Direction edge) {
        // A face on the edge's own axis has no neighbour to continue onto.
        if (panel.getLevel() == null || face.getAxis() == edge.getAxis() || !touching(panel.getLevel(), panel.getBlockPos(), edge))
            return false;
        // The cast holds because touching already found an Ultra panel there.
        UltraPanelBlockEntity other = (UltraPanelBlockEntity) panel.getLevel().getBlockEntity(panel.getBlockPos().relative(edge));
        if (panel.bounds().inset(face) != other.bounds().inset(face))
            return false;

        // The span of the face along the axis that does not run toward 'edge' has to match.
        PanelSurface surface = panel.surface(face);
        // The test is true when u runs toward the edge; then v gives the span that has to match,
        // and otherwise u does.
        boolean alongU = Math.abs(surface.u().dot(Vec3.atLowerCornerOf(edge.getNormal()))) > 0.5;

        PanelBounds pa = panel.bounds();
        PanelBounds pb = other.bounds();
        // getNearest snaps the surface axis to a world axis so the matching extents can be
        // compared.
        return switch (alongU ? Direction.getNearest(surface.v().x, surface.v().y, surface.v().z).getAxis()
                : Direction.getNearest(surface.u().x, surface.u().y, surface.u().z).getAxis()) {
            case X -> pa.minX() == pb.minX() && pa.maxX() == pb.maxX();
            case Y -> pa.minY() == pb.minY() && pa.maxY() == pb.maxY();
            case Z -> pa.minZ() == pb.minZ() && pa.maxZ() == pb.maxZ();
        };
    }

}
