/*
 * Turns world clicks and scrolls aimed at a disk computer screen on a panel into actions: a left
 * click in game mode starts keyboard capture for a game, and scrolling in radar mode sends a zoom
 * step to the server.
 */
package dev.ralvebex.client;

import dev.ralvebex.module.ComputerScreenInteraction;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.network.UltraMessage;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;

public final class ComputerWorldInput {
    /**
     * Null when keyboard radar mode is on, any screen or overlay is open, player or level is
     * missing, the button is not allowed, or the crosshair is not on a panel.
     */
    private static ComputerScreenInteraction.Hit hit(int button) {
        Minecraft mc = Minecraft.getInstance();
        if (KeyboardCapture.radarMode() || mc.screen != null || mc.getOverlay() != null || mc.player == null || mc.level == null || !ComputerScreenInteraction.allowed(mc.player, button) || !(mc.hitResult instanceof BlockHitResult block)) return null;
        if (!(mc.level.getBlockEntity(block.getBlockPos()) instanceof AbstractPanelBlockEntity panel)) return null;
        return ComputerScreenInteraction.hit(panel, mc.player);
    }

    private static CompoundTag message(ComputerScreenInteraction.Hit hit, int button) {
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "computer_screen_click");
        tag.putLong("pos", hit.computer().getParentPos().asLong());
        tag.putUUID("id", hit.computer().id());
        tag.putInt("button", button);
        return tag;
    }

    public static boolean click(int button) {
        // Only left and right buttons are handled.
        if (button != 0 && button != 1) return false;
        ComputerScreenInteraction.Hit hit = hit(button);
        if (hit == null) return false;
        // Returning true consumes the click; in TETRIS mode a right click is not consumed.
        if (hit.computer().mode() == DiskComputerModule.Mode.TETRIS) {
            if (button != 0) return false;
            // If the game cannot start, an action-bar message is shown, yet the click is still
            // consumed.
            if (!KeyboardCapture.startGame(hit.computer(), hit.x(), hit.y())) Minecraft.getInstance().player.displayClientMessage(Component.translatable("message.dashpanels_ultra.game_keyboard_first"), true);
            return true;
        }
        // Clicks in other modes are left to normal handling.
        return false;
    }

    public static boolean scroll(double vertical) {
        // NaN, infinite and zero scrolls are ignored.
        if (!Double.isFinite(vertical) || vertical == 0) return false;
        ComputerScreenInteraction.Hit hit = hit(2);
        if (hit == null || hit.computer().mode() != DiskComputerModule.Mode.RADAR) return false;
        CompoundTag tag = message(hit, 2);
        // Only the sign is sent: any upward scroll is +1, any downward scroll is −1.
        tag.putInt("zoom", vertical > 0 ? 1 : -1);
        UltraMessage.toServer(tag);
        return true;
    }

    private ComputerWorldInput() {}
}
