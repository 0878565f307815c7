/*
 * Takes over left-clicks on Ultra panel blocks when the main hand holds a hammer, a wrench-tagged
 * item or any registered module item. Such clicks are cancelled on both sides, but only the server
 * acts, once per click on the START action, and only for players allowed to build. A hammer
 * resizes one face of the panel; any other matching item selects a module for the player and
 * removes the selected module.
 */
package dev.ralvebex.panel;

import dev.ralvebex.compat.FramedBlocksCompat;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Left-click handling on Ultra panels: a hammer resizes the panel, a wrench or a module
 * item removes the selected module.
 */
public final class PanelInteractions {
    private PanelInteractions() {
    }

    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof UltraPanelBlock))
            return;

        Player player = event.getEntity();
        ItemStack stack = player.getMainHandItem();
        boolean hammer = FramedBlocksCompat.isHammer(stack);
        boolean wrench = stack.is(PanelTags.Items.WRENCH) || ModuleType.isRegisteredModule(stack.getItem());
        if (!hammer && !wrench)
            return;

        // Cancelling before the side and action checks stops the client from also starting to
        // break the block.
        event.setCanceled(true);
        if (event.getLevel().isClientSide
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !player.mayBuild())
            return;

        if (event.getLevel().getBlockEntity(event.getPos()) instanceof UltraPanelBlockEntity panel) {
            // A hammer click with no clicked face falls through to module removal.
            if (hammer && event.getFace() != null) {
                // A selected module decides which face gets resized; otherwise the clicked face does.
                Module target = panel.select(player);
                panel.resize(player, target == null ? event.getFace() : panel.face(target));
            } else {
                panel.select(player);
                panel.removeSelectedModule(player);
            }
        }
    }

}
