/*
 * Cancels Create's synced block entity sendData at its head whenever KineticRefresh.deferPacket
 * returns true for that block entity. The target is named by string and marked pseudo, so this
 * applies only when Create is present.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.compat.create.KineticRefresh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets {@link KineticRefresh} hold back a Create block entity's sync packet. */
@Pseudo
@Mixin(targets = "com.simibubi.create.foundation.blockEntity.SyncedBlockEntity", remap = false)
public abstract class CreateKineticPacketMixin {
    @Inject(method = "sendData", at = @At("HEAD"), cancellable = true)
    private void ultra$finalKineticPacket(CallbackInfo ci) {
        // The block entity itself is passed in, and a true result means this call sends nothing.
        if (KineticRefresh.deferPacket(this)) {
            ci.cancel();
        }
    }
}
