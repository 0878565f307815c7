/*
 * Puts a radar network filterer into manual mode while its persistent data holds a non-empty
 * manual-computers compound. During that time the targeting config read from its slot is swapped
 * for a copy with auto-targeting off, and automatic target selections are cancelled. Manual
 * selections still proceed, and filterers without that compound behave unchanged.
 */
package dev.ralvebex.mixin;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.behavior.networks.config.TargetingConfig;
import com.happysg.radar.block.radar.track.RadarTrack;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While manual computers are recorded on the filterer, auto-targeting is switched off in its targeting
 * config (all other settings kept) and automatic target selection is skipped.
 */
@Pseudo
@Mixin(targets = "com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity", remap = false)
public abstract class CreateRadarManualMixin {
    /**
     * Last config seen from the slot with auto-targeting on; it tells whether the cached copy must
     * be rebuilt.
     */
    @Unique
    private TargetingConfig ultra$original;
    /**
     * Cached copy returned in place of the original, so repeated reads of an unchanged config
     * yield the same instance.
     */
    @Unique
    private TargetingConfig ultra$manual;

    @Inject(method = "readTargetingFromSlot", at = @At("RETURN"), cancellable = true)
    private void ultra$manualComputer(CallbackInfoReturnable<TargetingConfig> cir) {
        BlockEntity radar = (BlockEntity) (Object) this;
        // No change when there are no manual computers, no config, or auto-targeting is already
        // off.
        if (radar.getPersistentData().getCompound("dashpanels_ultra_manual_computers").isEmpty()
            || cir.getReturnValue() == null || !cir.getReturnValue().autoTarget()) {
            return;
        }
        TargetingConfig config = cir.getReturnValue();
        // On the first call the cached original is null, and equals(null) is false, so the copy is
        // always built once.
        if (!config.equals(ultra$original)) {
            ultra$original = config;
            // Every argument is taken from the original except the sixth, which is passed as
            // false.
            ultra$manual = new TargetingConfig(
                config.player(), config.contraption(), config.mob(), config.animal(),
                config.projectile(), false, config.autoFire(), config.lineOfSight(),
                config.preferHighArc()
            );
        }
        cir.setReturnValue(ultra$manual);
    }

    @Inject(method = "applySelectedTarget", at = @At("HEAD"), cancellable = true)
    private void ultra$noAutomaticReplacement(
        ServerLevel level, NetworkData network, NetworkData.Group group, RadarTrack selected,
        boolean automatic, CallbackInfo ci
    ) {
        // Only automatic selections are blocked; calls with automatic false still apply the chosen
        // track.
        if (automatic && !((BlockEntity) (Object) this).getPersistentData()
                .getCompound("dashpanels_ultra_manual_computers").isEmpty()) {
            ci.cancel();
        }
    }
}
