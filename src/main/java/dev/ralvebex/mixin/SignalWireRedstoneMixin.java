package dev.ralvebex.mixin;

import dev.ralvebex.network.SignalWires;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the redstone signal and direct signal of any block state to at
 * least the signal-wire output at that position and face.
 */
@Mixin(value = BlockBehaviour.BlockStateBase.class, remap = false)
public abstract class SignalWireRedstoneMixin {
    /**
     * Runs at RETURN of both signal methods, so the wire output can only raise the vanilla value,
     * never lower it.
     */
    @Inject(method = {"getSignal", "getDirectSignal"}, at = @At("RETURN"), cancellable = true)
    private void ultra$wireSignal(BlockGetter getter, BlockPos pos, Direction face,
                                  CallbackInfoReturnable<Integer> ci) {
        // Wire signals are looked up through a Level, so other BlockGetter views keep the vanilla
        // value.
        if (!(getter instanceof Level level)) return;
        ci.setReturnValue(Math.max(ci.getReturnValue(), SignalWires.signal(level, pos, face)));
    }
}
