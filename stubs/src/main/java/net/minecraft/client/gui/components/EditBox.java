// Stand-in for Minecraft's EditBox: a one-line text field with cursor, max length and a change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, textColor = 0xFFE0E0E0;
    private boolean bordered = true, textShadow = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        textShadow = shadow;
    }

    /** Inserts at the cursor what fits under the max length, dropping control characters. */
    public void insertText(String text) {
        StringBuilder kept = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127 && c != '§') kept.append(c);
        int room = maxLength - value.length();
        String add = kept.length() > room ? kept.substring(0, Math.max(0, room)) : kept.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public boolean canConsumeInput() {
        // This stub has no editable flag; the game's box also refuses input when it is not
        // editable.
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!canConsumeInput() || character < ' ' || character == 127 || character == '§') return false;
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these keys are handled in this stub; the game's box also selects with Shift, moves
        // and deletes by word with Ctrl, and supports select-all, copy, cut and paste.
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        // No cursor, selection or suggestion is drawn in this stub, and text wider than the box is
        // not scrolled, unlike the game.
        graphics.drawString(font, value, getX() + (bordered ? 4 : 0), getY() + (height - 8) / 2, textColor, textShadow);
    }
}
