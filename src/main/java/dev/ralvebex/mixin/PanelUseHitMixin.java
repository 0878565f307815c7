package dev.ralvebex.mixin;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Clamps the hit location of a use on a panel to just under half a block
 * around its cell, so hits on protruding modules are sent to the server intact.
 */
@Mixin(value = MultiPlayerGameMode.class, remap = false)
public abstract class PanelUseHitMixin {
    @ModifyVariable(method = "useItemOn", at = @At("HEAD"), argsOnly = true)
    private BlockHitResult ultra$protrudingModule(BlockHitResult hit) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only hits on panels are adjusted. Other blocks, or no client level, pass through
        // unchanged.
        if (level == null || !(level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity)) return hit;
        BlockPos pos = hit.getBlockPos();
        Vec3 point = hit.getLocation();
        // Each axis is clamped to 0.499 beyond either side of the cell. For example, with pos x =
        // 10, a hit at 11.7 becomes 11.499 and one at 9.2 becomes 9.501. Direction, position and
        // the inside flag are kept.
        Vec3 adjusted = new Vec3(
            Math.clamp(point.x, pos.getX() - 0.499, pos.getX() + 1.499),
            Math.clamp(point.y, pos.getY() - 0.499, pos.getY() + 1.499),
            Math.clamp(point.z, pos.getZ() - 0.499, pos.getZ() + 1.499)
        );
        return new BlockHitResult(adjusted, hit.getDirection(), pos, hit.isInside());
    }
}
