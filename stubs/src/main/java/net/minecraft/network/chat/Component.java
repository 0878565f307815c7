// Stand-in for Minecraft's Component: chat text, literal or translated (see MutableComponent and Language).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, false); }

    /** Text resolved through Language when read; %s, %d and %1$s take the args (Components are read as strings). */
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, true, args); }

    static MutableComponent empty() { return literal(""); }

    Style getStyle();

    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }
}
