// Stand-in for ComputerCraft's Terminal: a grid of characters with text and background colours and a cursor.
package dan200.computercraft.core.terminal;

import java.util.Arrays;

/**
 * Colours are indices 0 (white) to 15 (black), stored per cell as one hex digit, as blit takes them.
 * The cursor is 0-based and may stand outside the grid; writes there are clipped.
 */
public class Terminal {
    private static final String HEX = "0123456789abcdef";
    private final boolean colour;
    private final Runnable onChanged;
    private int width, height, cursorX, cursorY, textColour, backgroundColour = 15;
    private boolean cursorBlink;
    private char[][] text, fore, back;

    public Terminal(int width, int height, boolean colour, Runnable onChanged) {
        this.colour = colour;
        this.onChanged = onChanged;
        this.width = width;
        this.height = height;
        text = new char[height][];
        fore = new char[height][];
        back = new char[height][];
        for (int y = 0; y < height; y++) blankLine(y);
    }

    private void blankLine(int y) {
        text[y] = filled(' ');
        fore[y] = filled(HEX.charAt(textColour));
        back[y] = filled(HEX.charAt(backgroundColour));
    }

    private char[] filled(char c) {
        char[] line = new char[width];
        Arrays.fill(line, c);
        return line;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isColour() { return colour; }
    public int getCursorX() { return cursorX; }
    public int getCursorY() { return cursorY; }
    public boolean getCursorBlink() { return cursorBlink; }
    public int getTextColour() { return textColour; }
    public int getBackgroundColour() { return backgroundColour; }
    /**
     * These three getters return a new String and throw for a row outside the grid, unlike
     * ComputerCraft's Terminal, which returns the row's own TextBuffer and gives null for a row
     * outside the grid.
     */
    public String getLine(int y) { return new String(text[y]); }
    public String getTextColourLine(int y) { return new String(fore[y]); }
    public String getBackgroundColourLine(int y) { return new String(back[y]); }

    public void setCursorPos(int x, int y) { cursorX = x; cursorY = y; setChanged(); }
    public void setCursorBlink(boolean blink) { cursorBlink = blink; setChanged(); }
    public void setTextColour(int colour) { textColour = colour; setChanged(); }
    public void setBackgroundColour(int colour) { backgroundColour = colour; setChanged(); }

    /** Keeps the top-left part of the old contents. */
    public void resize(int width, int height) {
        char[][] oldText = text, oldFore = fore, oldBack = back;
        int oldWidth = this.width;
        this.width = width;
        this.height = height;
        text = new char[height][];
        fore = new char[height][];
        back = new char[height][];
        for (int y = 0; y < height; y++) {
            blankLine(y);
            if (y < oldText.length) {
                int n = Math.min(width, oldWidth);
                System.arraycopy(oldText[y], 0, text[y], 0, n);
                System.arraycopy(oldFore[y], 0, fore[y], 0, n);
                System.arraycopy(oldBack[y], 0, back[y], 0, n);
            }
        }
        setChanged();
    }

    public void write(String string) {
        blit(string, String.valueOf(HEX.charAt(textColour)).repeat(string.length()),
                String.valueOf(HEX.charAt(backgroundColour)).repeat(string.length()));
    }

    /** Writes text with per-character colour digits at the cursor and moves the cursor past it. */
    public void blit(String string, String textColours, String backgroundColours) {
        if (cursorY >= 0 && cursorY < height) {
            for (int i = 0; i < string.length(); i++) {
                int x = cursorX + i;
                if (x < 0 || x >= width) continue;
                text[cursorY][x] = string.charAt(i);
                fore[cursorY][x] = textColours.charAt(i);
                back[cursorY][x] = backgroundColours.charAt(i);
            }
        }
        cursorX += string.length();
        setChanged();
    }

    public void clear() {
        for (int y = 0; y < height; y++) blankLine(y);
        setChanged();
    }

    protected void setChanged() {
        onChanged.run();
    }
}
