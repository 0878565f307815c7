/*
 * Widens a panel block's returned shape with the extra shapes from the support code whenever a
 * panel block entity is present at the position.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.panel.StockPanelSupport;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.content.panel.normal.PanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PanelBlock.class, remap = false)
public abstract class StockPanelShapeMixin {
    @Inject(method = "getShape", at = @At("RETURN"), cancellable = true)
    private void ultra$shape(BlockState state, BlockGetter world, BlockPos pos,
                             CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        // Without a panel block entity the stock shape is returned unchanged; whether the panel is
        // supported is left to the support code.
        if (world.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)
            cir.setReturnValue(StockPanelSupport.withShapes(panel, cir.getReturnValue()));
    }
}
