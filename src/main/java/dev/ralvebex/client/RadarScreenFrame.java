/*
 * Turns a disk computer module's facing into a whole-degree heading from 0 to 359. The module's
 * front and up vectors come from its panel matrix and are cached; they are worked out again only
 * when the panel, its block state, or the module's turn or face changes. On each call, copies of
 * the cached vectors are rotated by the current Sable sub-level orientation, if any, and the
 * horizontal part of the chosen one gives the heading.
 */
package dev.ralvebex.client;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Resolves live world north when a panel may rotate inside Sable. */
final class RadarScreenFrame {
    private AbstractPanelBlockEntity parent;
    private BlockState state;
    private int turn = -1;
    /**
     * A value of -1 means not set yet. For stock panels, which have no face, face stays -1.
     */
    private int face = -1;
    private final Vector3f front = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f look = new Vector3f();
    private final Vector3f lift = new Vector3f();
    private final Quaternionf shipRotation = new Quaternionf();

    int offset(DiskComputerModule computer) {
        AbstractPanelBlockEntity current = computer.parentBlockEntity;
        // A module without a parent panel gets heading 0.
        if (current == null) return 0;
        int nextTurn = current instanceof UltraPanelBlockEntity ultra
            ? ultra.turn(computer) : StockPanelSupport.turn(current, computer);
        int nextFace = current instanceof UltraPanelBlockEntity ultra ? ultra.face(computer).ordinal() : -1;
        if (parent != current || state != current.getBlockState() || turn != nextTurn || face != nextFace) {
            parent = current;
            state = current.getBlockState();
            turn = nextTurn;
            face = nextFace;
            Matrix4f matrix = current instanceof UltraPanelBlockEntity ultra
                ? ultra.moduleMatrix(computer) : StockPanelSupport.matrix(current, computer);
            // front is the matrix's local −Z axis (the negated third column) and up is its local Y
            // axis.
            front.set(-matrix.m20(), -matrix.m21(), -matrix.m22());
            up.set(matrix.m10(), matrix.m11(), matrix.m12());
        }
        // Rotating copies keeps the ship's orientation from building up in the cached vectors over
        // successive calls.
        look.set(front);
        lift.set(up);
        // The sub-level rotation is applied only when the panel belongs to the level the client is
        // showing.
        if (current.getLevel() == Minecraft.getInstance().level) {
            ClientSubLevelAccess sublevel = SableCompanion.INSTANCE.getContainingClient(current.getBlockPos());
            if (sublevel != null) {
                shipRotation.set(sublevel.renderPose().orientation());
                shipRotation.transform(look);
                shipRotation.transform(lift);
            }
        }
        // The screen billboard is horizontal, so its vertical axis is the
        // correct heading when the panel itself faces up or down.
        Vector3f direction = look.x * look.x + look.z * look.z < 1.0E-8F ? lift : look;
        // If even the fallback has no horizontal part, the heading is 0.
        if (direction.x * direction.x + direction.z * direction.z < 1.0E-8F) return 0;
        double heading = Math.toDegrees(Math.atan2(direction.x, direction.z));
        // Example: a direction of (0,0,−1) gives atan2 180, so 180−180 = 0. A direction of (1,0,0)
        // gives 90, so 90. A direction of (−1,0,0) gives −90, so 270. floorMod keeps results in
        // 0–359.
        return Math.floorMod((int) Math.round(180 - heading), 360);
    }
}
