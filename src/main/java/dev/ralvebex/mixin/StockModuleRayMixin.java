/*
 * Replaces the stock hit test for modules on supported panels so the ray is tested against each
 * module's voxel shape after the panel's own per-module transform. The ray is first taken out of
 * any containing sub-level pose, then made block-local, then mapped into module space by the
 * inverted module matrix. The hit point is mapped back to find its distance from the ray start.
 * Unsupported panels fall through to the stock clip.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.panel.StockPanelSupport;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import oshi.util.tuples.Pair;

/** Stock hit rays follow the declared shape after host geometry is applied. */
@Mixin(value = moth.boxxed.panels.api.module.Module.class, remap = false)
public abstract class StockModuleRayMixin {
    @Inject(method = "clipModule", at = @At("HEAD"), cancellable = true)
    private static void ultra$clip(AbstractPanelBlockEntity be, moth.boxxed.panels.api.module.Module module, Vec3 blockPos,
                                   Vec3 from, Vec3 dir, float partial,
                                   CallbackInfoReturnable<Pair<Double, Vec3>> cir) {
        if (!StockPanelSupport.supported(be)) return;
        // A non-null result means the panel sits inside a moving sub-level, so the world-space ray
        // must be undone by that pose before any block-local maths applies.
        var sub = SableCompanion.INSTANCE.getContaining(be);
        if (sub != null) {
            // Client sub-levels use the interpolated render pose for this frame's partial tick, so
            // the hit matches what is drawn; other sub-levels use the logical pose.
            var pose = sub instanceof ClientSubLevelAccess c ? c.renderPose(partial) : sub.logicalPose();
            from = pose.transformPositionInverse(from);
            dir = pose.transformNormalInverse(dir);
        }
        from = from.subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        var player = Minecraft.getInstance().player;
        // The ray is a segment, not an infinite line: its length is the player's block interaction
        // range, or 6 blocks when there is no client player.
        Vec3 to = from.add(dir.scale(player == null ? 6 : player.blockInteractionRange()));
        // Inverting the module matrix moves the segment into the frame where the module's voxel
        // shape is declared, which is why the clip below uses BlockPos.ZERO with no offset.
        var inv = StockPanelSupport.matrix(be, module).invert();
        Vec3 localFrom = new Vec3(inv.transformPosition(from.toVector3f()));
        Vec3 localTo = new Vec3(inv.transformPosition(to.toVector3f()));
        var hit = module.getVoxelShape().clip(localFrom, localTo, BlockPos.ZERO);
        // A miss yields a null result, which also stops the stock clip from running.
        if (hit == null) { cir.setReturnValue(null); return; }
        Vec3 p = hit.getLocation();
        Vec3 world = new Vec3(StockPanelSupport.matrix(be, module).transformPosition(p.toVector3f()));
        // The first value is the squared distance from the block-local start to the hit mapped
        // back through the matrix; the second is the module-space hit shifted by the module's grid
        // position, whose x and y are sixteenths mapped to block x and z.
        cir.setReturnValue(new Pair<>(world.distanceToSqr(from),
                p.add(module.getPos().x / 16f, 0, module.getPos().y / 16f)));
    }
}
