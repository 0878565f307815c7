/*
 * Supplies the cable outline box for a module on an Ultra panel or a supported stock panel in
 * DriveBy Sable's DashPanel geometry. The bounds of the module's voxel shape are placed with a
 * per-module matrix and offset by the block's lower corner.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import edn.lakeopossmc.drivebysable.util.CableOutlineBox;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies only when DriveBy Sable's DashPanel compat is present. */
@Pseudo
@Mixin(targets = "edn.lakeopossmc.drivebysable.compat.dashpanels.DashPanelModuleGeometry", remap = false)
public abstract class SableCableGeometryMixin {
    @Inject(method = "boxFor", at = @At("HEAD"), cancellable = true)
    private static void ultra$mountedBox(AbstractPanelBlockEntity panel, Module module, BlockPos pos,
            CallbackInfoReturnable<CableOutlineBox> cir) {
        // Modules with an empty shape, and panels of neither kind, fall through to the original
        // boxFor.
        if (!module.getVoxelShape().isEmpty()) {
            if (panel instanceof UltraPanelBlockEntity ultra) {
                // Ultra panels give their own module matrix; supported stock panels get theirs
                // from StockPanelSupport.
                cir.setReturnValue(CableOutlineBox.of(module.getVoxelShape().bounds(),
                    ultra.moduleMatrix(module), Vec3.atLowerCornerOf(pos)));
            } else if (StockPanelSupport.supported(panel)) {
                cir.setReturnValue(CableOutlineBox.of(module.getVoxelShape().bounds(),
                    StockPanelSupport.matrix(panel, module), Vec3.atLowerCornerOf(pos)));
            }
        }
    }
}
