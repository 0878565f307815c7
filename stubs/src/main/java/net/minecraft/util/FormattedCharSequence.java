// Stand-in for Minecraft's FormattedCharSequence: a styled line ready to draw; here it keeps its plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {

    /** Stand-in accessor: the plain text of the sequence (the stand-in Font measures it). */
    String getString();

    /**
     * The style is dropped here; the game's sequence carries it with each character.
     */
    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
