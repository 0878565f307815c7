/*
 * After ModulesNetworkManager.getNeighbors returns, swaps its list for one that also holds
 * whatever RemoteGraph.neighbors adds for the member. The original neighbours stay first and
 * additions follow in the order they were added, since a LinkedHashSet keeps insertion order. The
 * returned list is a new ArrayList each call.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.network.RemoteGraph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import moth.boxxed.panels.api.network.ModulesNetworkManager;
import moth.boxxed.panels.api.network.ModulesNetworkMember;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds remote-wire links and Ultra-to-stock contact to Dash Panels' network neighbours. */
@Mixin(value = ModulesNetworkManager.class, remap = false)
public abstract class RemoteNeighborsMixin {
    @Inject(method = "getNeighbors", at = @At("RETURN"), cancellable = true)
    private static void ultra$remoteNeighbors(ModulesNetworkMember member, CallbackInfoReturnable<List<ModulesNetworkMember>> cir) {
        // The set keeps a neighbour found both ways from being listed twice.
        var neighbors = new LinkedHashSet<>(cir.getReturnValue());
        // RemoteGraph adds into the set in place; an entry it adds that is already present keeps
        // its first position.
        RemoteGraph.neighbors(member, neighbors);
        cir.setReturnValue(new ArrayList<>(neighbors));
    }
}
