// Stand-in for Minecraft's StringSplitter: greedy word wrap by the fixed-width font measure.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /** Breaks at newlines, then at the last space that fits; a word longer than the width is cut. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        // The style argument is ignored and the pieces lose all formatting, unlike the game, which
        // keeps each piece's style.
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (font.width(rest) > maxWidth) {
                String head = font.plainSubstrByWidth(rest, maxWidth);
                int space = head.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, head.length());
                lines.add(FormattedText.of(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedText.of(rest));
        }
        return lines;
    }
}
