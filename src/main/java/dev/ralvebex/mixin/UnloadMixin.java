/*
 * Unregisters a block entity from the remote network graph when its chunk unloads, provided it is
 * a modules network member.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.network.RemoteGraph;

import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.util.BaseBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A remote network member is unregistered when its chunk unloads. */
@Mixin(value = BaseBlockEntity.class, remap = false)
public abstract class UnloadMixin {
    @Inject(method = "onChunkUnloaded", at = @At("TAIL"))
    private void ultra$unload(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class itself is not a subtype;
        // entities that are not network members are ignored.
        if ((Object) this instanceof ModulesNetworkMember member) RemoteGraph.unregister(member);
    }
}
