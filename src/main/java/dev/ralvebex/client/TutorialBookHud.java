/*
 * Builds and draws an info card for a block or, when given, a panel module. The title is the
 * module's name or the block's name. Detail lines add the module item's name when it differs, a
 * ModuleHelp line when one exists, and a hint to configure the module or to aim at one on a panel
 * block entity. Lines are wrapped, and the card is sized to its widest line and placed left of
 * screen center.
 */
package dev.ralvebex.client;

import dev.ralvebex.DashPanelsUltra;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Info card for the Tutorial Book describing the targeted block or module. */
final class TutorialBookHud {
    private TutorialBookHud() {}
    /**
     * Checks whichever hand is on the left: the main hand for a left-handed player, otherwise the
     * off hand.
     */
    static boolean heldInLeftHand(Player player) {
        ItemStack left = player.getMainArm() == HumanoidArm.LEFT
                ? player.getMainHandItem() : player.getOffhandItem();
        return left.is(DashPanelsUltra.TUTORIAL_BOOK.get());
    }
    static void draw(GuiGraphics g, Block block, BlockEntity entity, moth.boxxed.panels.api.module.Module module) {
        Font font = Minecraft.getInstance().font;
        int maxWidth = Math.min(172, g.guiWidth() - 16);
        // With less than 64 pixels of usable width, no card is drawn.
        if (maxWidth < 64) return;
        MutableComponent title = module == null ? block.getName() : Component.literal(module.getName());
        ArrayList<Component> details = new ArrayList<>();
        if (module != null) {
            Item item = module.type.associatedItem;
            if (item != null) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                MutableComponent type = Component.translatable(item.getDescriptionId());
                // Compared as plain strings, so a module named the same as its item does not
                // repeat that name.
                if (!title.getString().equals(type.getString())) details.add(type);
                // Help is looked up by the item's registry id, and line receives its path and
                // index 0.
                if (ModuleHelp.get(id) != null) details.add(ModuleHelp.line(id.getPath(), 0));
            }
            details.add(Component.translatable("gui.dashpanels_ultra.tutorial_book.configure"));
        } else {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (ModuleHelp.get(id) != null) details.add(ModuleHelp.line(id.getPath(), 0));
            if (entity instanceof AbstractPanelBlockEntity) details.add(Component.translatable(
                    "gui.dashpanels_ultra.tutorial_book.aim_module"));
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Wrapped 12 pixels narrower than the card, leaving 6 pixels of padding on each side.
        for (Component detail : details) lines.addAll(font.split(detail, maxWidth - 12));
        int width = font.width(title) + 12;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line) + 12);
        width = Math.min(maxWidth, width);
        // 20 pixels for the title and padding plus 10 for each wrapped line; three lines give 50.
        int height = 20 + 10 * lines.size();
        // The card ends 17 pixels left of center. If it would start left of 5, it is pinned to 5
        // and moved 21 pixels down.
        int x = g.guiWidth() / 2 - 17 - width, y = g.guiHeight() / 2 - 7;
        if (x < 5) {
            x = 5;
            y += 21;
        }
        // Keeps the card 5 pixels inside the top and bottom. The max stops the upper bound
        // dropping below 5 on short screens, which would make the bounds invalid for Math.clamp.
        y = Math.clamp(y, 5, Math.max(5, g.guiHeight() - height - 5));
        g.fill(x, y, x + width, y + height, 0xED20262C);
        g.renderOutline(x, y, width, height, 0xFF91805A);
        // The title is cut to the inner width rather than wrapped.
        g.drawString(font, font.plainSubstrByWidth(title.getString(), width - 12), x + 6, y + 5, 0xFFFFE5AF, false);
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), x + 6, y + 16 + i * 10, 0xFFE3E0D6, false);
    }
}
