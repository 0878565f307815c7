/*
 * Wraps the typewriter controller's isExtensionEnabled check inside the DriveBy Sable ponder
 * plugin's registerTags and currentExtensionMask.
 */
package dev.ralvebex.mixin;

import edn.lakeopossmc.drivebysable.items.HandheldTypewriterControllerItem;

import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Reports the typewriter extension as disabled unless the "simulated" mod is loaded. */
@Pseudo
@Mixin(targets = "edn.lakeopossmc.drivebysable.ponder.DriveBySablePonderPlugin", remap = false)
public abstract class SablePonderOptionalMixin {
    @Redirect(method = {"registerTags", "currentExtensionMask"},
        at = @At(value = "INVOKE", target = "Ledn/lakeopossmc/drivebysable/items/HandheldTypewriterControllerItem;isExtensionEnabled()Z"))
    private static boolean ultra$optionalTypewriter() {
        // Without the simulated mod, false is returned before the item's own check is ever called.
        if (!ModList.get().isLoaded("simulated")) return false;
        return HandheldTypewriterControllerItem.isExtensionEnabled();
    }
}
