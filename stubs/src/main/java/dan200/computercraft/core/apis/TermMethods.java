// Stand-in for ComputerCraft's TermMethods: the term Lua functions (1-based cursor, colours as bit values) on a Terminal.
package dan200.computercraft.core.apis;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.core.terminal.Terminal;

/**
 * Only a subset of the term functions is offered here; ComputerCraft's term also has scroll,
 * getSize, getCursorPos and palette functions, among others.
 */
public abstract class TermMethods {
    public abstract Terminal getTerminal() throws LuaException;

    @LuaFunction public final void write(String text) throws LuaException { getTerminal().write(text); }

    @LuaFunction public final void setCursorPos(int x, int y) throws LuaException { getTerminal().setCursorPos(x - 1, y - 1); }

    @LuaFunction public final boolean getCursorBlink() throws LuaException { return getTerminal().getCursorBlink(); }

    @LuaFunction public final void setCursorBlink(boolean blink) throws LuaException { getTerminal().setCursorBlink(blink); }

    @LuaFunction public final void clear() throws LuaException { getTerminal().clear(); }

    @LuaFunction public final int getTextColour() throws LuaException { return 1 << getTerminal().getTextColour(); }

    @LuaFunction public final void setTextColour(int colour) throws LuaException { getTerminal().setTextColour(index(colour)); }

    @LuaFunction public final int getBackgroundColour() throws LuaException { return 1 << getTerminal().getBackgroundColour(); }

    @LuaFunction public final void setBackgroundColour(int colour) throws LuaException {
        getTerminal().setBackgroundColour(index(colour));
    }

    @LuaFunction public final boolean isColour() throws LuaException { return getTerminal().isColour(); }

    /** Text with one hex colour digit per character for text and background, e.g. blit("hi", "00", "ff"). */
    @LuaFunction public final void blit(String text, String textColours, String backgroundColours) throws LuaException {
        if (textColours.length() != text.length() || backgroundColours.length() != text.length()) {
            throw new LuaException("Arguments must be the same length");
        }
        if (!(textColours + backgroundColours).matches("[0-9a-fA-F]*")) throw new LuaException("Invalid colour digit");
        getTerminal().blit(text, textColours.toLowerCase(), backgroundColours.toLowerCase());
    }

    /** colours.white (1) is index 0, colours.black (32768) is index 15. */
    private static int index(int colour) throws LuaException {
        if (colour <= 0 || colour > 1 << 15) throw new LuaException("Colour out of range");
        return 31 - Integer.numberOfLeadingZeros(colour);
    }
}
