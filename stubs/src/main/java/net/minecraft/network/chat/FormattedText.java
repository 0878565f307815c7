// Stand-in for Minecraft's FormattedText: text with styles; here read as its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }
}
