// Stand-in for Minecraft's Font: a fixed-width measure (6 pixels a character, 9 a line); drawing hands the string to the buffer source.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /**
     * Every code point counts 6 pixels here, while the game measures each glyph's own advance, so
     * wrap points and widths differ for most text.
     */
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth / CHAR_WIDTH));
        return text.substring(0, text.offsetByCodePoints(0, count));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return splitter.splitLines(text, maxWidth, Style.EMPTY).stream()
                .map(line -> FormattedCharSequence.forward(line.getString(), Style.EMPTY)).toList();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Returns the x after the text, as the game does. */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
                           DisplayMode mode, int background, int light) {
        // Only the string reaches the buffer source; colour, position, shadow, matrix and light
        // are dropped.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.addText(text);
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, light);
    }

    public enum DisplayMode { NORMAL }
}
