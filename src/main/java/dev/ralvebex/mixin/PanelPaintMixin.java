/*
 * Intercepts server handling of SetPanelSkinPacket. When the target position is in a loaded chunk
 * and holds an UltraPanelBlockEntity, PanelPaint applies the packet for the sending player and the
 * stock handler is cancelled.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.compat.PanelPaint;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.network.packet.SetPanelSkinPacket;

import net.neoforged.neoforge.network.handling.ServerPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands panel skin packets aimed at Ultra panels to PanelPaint instead of Boxxed's handler. */
@Mixin(value = SetPanelSkinPacket.class, remap = false)
public abstract class PanelPaintMixin {
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void ultra$paint(ServerPayloadContext context, CallbackInfo done) {
        SetPanelSkinPacket self = (SetPanelSkinPacket) (Object) this;
        // The chunk check comes first, so the block entity lookup happens only in a loaded chunk.
        // Other positions and block entities fall through to the stock handler.
        if (context.player().serverLevel().hasChunkAt(self.pos())
            && context.player().serverLevel().getBlockEntity(self.pos()) instanceof UltraPanelBlockEntity) {
            PanelPaint.apply(self, context.player());
            done.cancel();
        }
    }
}
