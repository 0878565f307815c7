// Stand-in for Drive By Sable's Dash Panels module geometry: the cable outline box of a module on a panel.
package edn.lakeopossmc.drivebysable.compat.dashpanels;

import edn.lakeopossmc.drivebysable.util.CableOutlineBox;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DashPanelModuleGeometry {
    private DashPanelModuleGeometry() {
    }

    // Target of SableCableGeometryMixin (HEAD): the module's shape moved to its grid position on a flat panel.
    public static CableOutlineBox boxFor(AbstractPanelBlockEntity panel, Module module, BlockPos pos) {
        Matrix4f grid = new Matrix4f().translate(module.getPos().x / 16f, 0, module.getPos().y / 16f);
        return CableOutlineBox.of(module.getVoxelShape().bounds(), grid, Vec3.atLowerCornerOf(pos));
    }
}
