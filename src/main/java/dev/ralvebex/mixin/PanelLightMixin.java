/*
 * Adds LampLight.LIT to each panel block's state definition after the stock properties. It also
 * defines getLightEmission on the panel block class: states with LIT true give light level 5 and
 * all others 0.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.panel.LampLight;

import moth.boxxed.panels.api.panel.AbstractPanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the lamp's lit property to panel blocks and lets lit panels emit light.
 */
@Mixin(value = AbstractPanelBlock.class, remap = false)
public abstract class PanelLightMixin {
    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"))
    private void ultra$lightState(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo done) {
        builder.add(LampLight.LIT);
    }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos position) {
        // hasProperty guards states that lack LIT, where getValue would throw.
        return state.hasProperty(LampLight.LIT) && state.getValue(LampLight.LIT) ? 5 : 0;
    }
}
