/*
 * Cancels the stock placement preview on the client while the crosshair is on a supported panel
 * and the main hand holds a registered module item. The stock preview still draws whenever the
 * crosshair is not on a panel block entity, or the item or panel does not qualify.
 */
package dev.ralvebex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.panel.StockPanelSupport;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.PlacementManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the stock placement preview while a module is held over a supported panel. */
@Mixin(value = PlacementManager.class, remap = false)
public abstract class StockPlacementPreviewMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private static void ultra$preview(Vec3 camera, PoseStack pose, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // No level, no player, a non-block hit or a block without a panel entity leaves the stock
        // preview alone.
        if (mc.level == null || mc.player == null || !(mc.hitResult instanceof BlockHitResult hit)
                || !(mc.level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity panel)) return;
        // Only the main hand is checked; a module item held in the off hand does not hide the
        // preview.
        if (StockPanelSupport.supported(panel) && ModuleType.isRegisteredModule(mc.player.getMainHandItem().getItem()))
            ci.cancel();
    }
}
