package dev.ralvebex.mixin;

import dev.ralvebex.network.LeverPositions;

import moth.boxxed.panels.content.cable.stripped.StrippedCableBlock;
import moth.boxxed.panels.content.cable.stripped.StrippedCableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a stripped cable's bound module name carries a channel separator,
 * the cable outputs the signal of that channel of the named module instead
 * of the stock signal.
 */
@Mixin(value = StrippedCableBlock.class, remap = false)
public abstract class StrippedModuleSignalMixin {
    /**
     * Returning without a value keeps the stock signal.
     */
    @Inject(method = "getSignal", at = @At("HEAD"), cancellable = true)
    private void ultra$individualModule(BlockState state, BlockGetter level, BlockPos pos,
                                        Direction dir, CallbackInfoReturnable<Integer> cir) {
        if (!(level.getBlockEntity(pos) instanceof StrippedCableBlockEntity cable)) return;
        // The channel name starts three characters after the separator index.
        int separator = LeverPositions.separator(cable.boundModule);
        if (separator < 0) return; // ordinary full-network signal
        var network = cable.getOrCreate();
        if (network == null) return;
        var modules = network.getCompiledModules();
        // Compiles at most once here, then gives up if there is still no map.
        if (modules == null) {
            // No compiled map yet: compile once.
            network.compileModules();
            modules = network.getCompiledModules();
        }
        if (modules == null) return;
        var module = modules.normalGet(cable.boundModule.substring(0, separator));
        // A name can be missing from a stale map, so it gets one recompile.
        if (module == null) {
            // Recompile once before giving up on the name.
            network.compileModules();
            module = network.getCompiledModules().normalGet(cable.boundModule.substring(0, separator));
        }
        // Only modules that announce channels answer for a binding;
        // anything else keeps the stock behaviour.
        if (module == null || LeverPositions.channels(module).isEmpty()) return;
        // Everything after the three-character separator is the channel name.
        cir.setReturnValue(LeverPositions.signal(module, cable.boundModule.substring(separator + 3)));
    }
}
