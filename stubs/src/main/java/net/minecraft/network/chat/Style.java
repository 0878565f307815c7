// Stand-in for Minecraft's Style: an immutable text style (colour and font; other formats are not kept).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final Style EMPTY = new Style(null, null);
    private final Integer color;
    private final ResourceLocation font;

    private Style(Integer color, ResourceLocation font) {
        this.color = color;
        this.font = font;
    }

    /**
     * A null or non-colour format returns this style unchanged here; the game clears the colour
     * instead.
     */
    public Style withColor(ChatFormatting f) { return f != null && f.isColor() ? new Style(f.getColor(), font) : this; }
    public Style withFont(ResourceLocation font) { return new Style(color, font); }
    public Style applyFormat(ChatFormatting f) { return f == ChatFormatting.RESET ? EMPTY : withColor(f); }

    /** This style with the unset parts taken from the other one. */
    public Style applyTo(Style other) {
        return new Style(color != null ? color : other.color, font != null ? font : other.font);
    }

    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.font, font); }
    @Override public int hashCode() { return Objects.hash(color, font); }
}
