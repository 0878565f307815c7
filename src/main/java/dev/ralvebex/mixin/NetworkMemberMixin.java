/*
 * Adds a UUID to every ModulesNetworkMember through the Endpoint interface. The id is written
 * under ultra_endpoint when the member saves and read back when it loads. After each tick the
 * member is registered with RemoteGraph, and on remove it is unregistered. Calls to compileModules
 * inside networkUpdate are skipped while RemoteGraph reports that updates are being batched.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.network.Endpoint;
import dev.ralvebex.network.RemoteGraph;

import java.util.Objects;
import java.util.UUID;

import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkMember;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every network endpoint a persistent identity, keeps it registered with
 * the remote graph, and skips module recompilation while network updates are
 * being batched.
 */
@Mixin(value = ModulesNetworkMember.class, remap = false)
public abstract class NetworkMemberMixin implements Endpoint {
    /**
     * Starts random for each new instance; a load that finds a saved id overwrites it, so a saved
     * member keeps its id across reloads.
     */
    @Unique private UUID ultra$id = UUID.randomUUID();

    @Override
    public UUID ultra$id() {
        return ultra$id;
    }

    @Override
    public void ultra$id(UUID id) {
        // Null is rejected so that save never has a null id to write.
        ultra$id = Objects.requireNonNull(id);
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void ultra$save(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo done) {
        tag.putUUID("ultra_endpoint", ultra$id);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void ultra$load(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo done) {
        // Tags without the key leave the random id in place, and that id is written on the next
        // save.
        if (tag.hasUUID("ultra_endpoint")) ultra$id = tag.getUUID("ultra_endpoint");
    }

    @Redirect(method = "networkUpdate",
        at = @At(value = "INVOKE", target = "Lmoth/boxxed/panels/api/network/ModulesNetwork;compileModules()V"))
    private void ultra$compileOnce(ModulesNetwork network) {
        // Only the compile is skipped; the rest of networkUpdate still runs.
        if (!RemoteGraph.batchingNetworkUpdates()) network.compileModules();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void ultra$tick(Level level, BlockPos position, BlockState state, CallbackInfo done) {
        // Runs after every tick, so the member is registered again each tick, while unregistering
        // happens only in remove.
        RemoteGraph.register((ModulesNetworkMember) (Object) this);
    }

    @Inject(method = "remove", at = @At("TAIL"))
    private void ultra$remove(CallbackInfo done) {
        RemoteGraph.unregister((ModulesNetworkMember) (Object) this);
    }
}
