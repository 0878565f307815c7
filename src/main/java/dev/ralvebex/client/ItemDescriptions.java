/*
 * Builds item tooltips through checks in a fixed order: toys from this mod return after an
 * optional statue line, the tutorial book gets one hint, and items with a ModuleHelp entry get
 * wrapped help text inserted below the item name. Each matching check returns, so an item gets at
 * most one of these kinds.
 */
package dev.ralvebex.client;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.module.UltraModules;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Adds tooltips for toys, the tutorial book and items with a ModuleHelp entry. */
public final class ItemDescriptions {
    private ItemDescriptions() {
    }

    public static void tooltip(ItemTooltipEvent event) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        // Built-in toys share the mod's top-level tooltip prefix.
        for (UltraModules.Kind kind : UltraModules.Kind.values()) {
            if (kind.toy() && kind.id.equals(id.getPath()) && id.getNamespace().equals("dashpanels_ultra")) {
                // Of all toys, only these three ids get a line; any other toy gets nothing added.
                if (Set.of("birthday_statue", "creator_statue", "codex_statue").contains(id.getPath())) {
                    event.getToolTip().add(Component.translatable("tooltip.dashpanels_ultra." + id.getPath()).withStyle(ChatFormatting.GRAY));
                }
                return;
            }
        }
        if (event.getItemStack().is(DashPanelsUltra.TUTORIAL_BOOK.get())) {
            event.getToolTip().add(Component.translatable("item.dashpanels_ultra.tutorial_book.hint").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Items without a help entry keep their tooltip unchanged.
        ModuleHelp.Entry help = ModuleHelp.get(id);
        if (help == null) {
            return;
        }
        ArrayList<Component> lines = new ArrayList<>();
        boolean shift = Screen.hasShiftDown();
        // Without shift, items outside the structural families only get the shift hint,
        // unless they have a ponder entry.
        boolean moduleOrDisk = !Set.of("panel", "wire", "remote", "linker").contains(help.family());
        // Panel, wire, remote and linker items always show their first paragraph; other items show
        // it without shift only when ModuleHelp.ponder is true for them.
        if (!shift && moduleOrDisk && !ModuleHelp.ponder(id.getPath())) {
            // Index min(1, size) puts the line just after the item name, or at the start if the
            // tooltip is empty.
            event.getToolTip().add(Math.min(1, event.getToolTip().size()), Component.translatable("help.dashpanels_ultra.shift").withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (Set.of("birthday_statue", "creator_statue", "codex_statue").contains(id.getPath())) {
            lines.add(Component.translatable("tooltip.dashpanels_ultra." + id.getPath()).withStyle(ChatFormatting.GRAY));
        }
        Font font = Minecraft.getInstance().font;
        // Wraps paragraph 0 at 260 pixels; getString drops the split styling, so each line is
        // rebuilt as gray literal text.
        for (FormattedText part : font.getSplitter().splitLines(ModuleHelp.line(id.getPath(), 0), 260, Style.EMPTY.withColor(ChatFormatting.GRAY))) {
            lines.add(Component.literal(part.getString()).withStyle(ChatFormatting.GRAY));
        }
        if (Screen.hasShiftDown()) {
            // With shift the remaining paragraphs follow; an entry with one paragraph shows only
            // the first.
            for (int i = 1; i < help.paragraphs(); i++) {
                for (FormattedText part : font.getSplitter().splitLines(ModuleHelp.line(id.getPath(), i), 260, Style.EMPTY.withColor(ChatFormatting.GRAY))) {
                    lines.add(Component.literal(part.getString()).withStyle(ChatFormatting.GRAY));
                }
            }
        } else {
            lines.add(Component.translatable("help.dashpanels_ultra.shift").withStyle(ChatFormatting.YELLOW));
        }
        // Uses the same insertion point as the shift hint, so the whole block sits directly under
        // the item name.
        event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), lines);
    }
}
