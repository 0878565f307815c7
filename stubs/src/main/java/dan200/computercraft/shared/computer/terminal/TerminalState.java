// Stand-in for ComputerCraft's TerminalState: a snapshot of a terminal, encoded for clients and applied to their terminal.
package dan200.computercraft.shared.computer.terminal;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Encoded as: boolean colour, varint width, varint height, int cursor x and y, boolean blink,
 * byte text and background colour, then per cell one byte of character and one byte of
 * text colour << 4 | background colour (102 x 38 cells take under 8 KB).
 */
public final class TerminalState {
    public static final StreamCodec<FriendlyByteBuf, TerminalState> STREAM_CODEC =
            StreamCodec.ofMember(TerminalState::write, TerminalState::new);

    private final boolean colour, blink;
    private final int width, height, cursorX, cursorY, textColour, backgroundColour;
    private final String[] text, fore, back;

    private TerminalState(NetworkedTerminal terminal) {
        colour = terminal.isColour();
        width = terminal.getWidth();
        height = terminal.getHeight();
        cursorX = terminal.getCursorX();
        cursorY = terminal.getCursorY();
        blink = terminal.getCursorBlink();
        textColour = terminal.getTextColour();
        backgroundColour = terminal.getBackgroundColour();
        text = new String[height];
        fore = new String[height];
        back = new String[height];
        for (int y = 0; y < height; y++) {
            text[y] = terminal.getLine(y);
            fore[y] = terminal.getTextColourLine(y);
            back[y] = terminal.getBackgroundColourLine(y);
        }
    }

    private TerminalState(FriendlyByteBuf buf) {
        colour = buf.readBoolean();
        width = buf.readVarInt();
        height = buf.readVarInt();
        cursorX = buf.readInt();
        cursorY = buf.readInt();
        blink = buf.readBoolean();
        textColour = buf.readByte();
        backgroundColour = buf.readByte();
        text = new String[height];
        fore = new String[height];
        back = new String[height];
        for (int y = 0; y < height; y++) {
            StringBuilder t = new StringBuilder(), f = new StringBuilder(), b = new StringBuilder();
            for (int x = 0; x < width; x++) {
                t.append((char) (buf.readByte() & 0xFF));
                int colours = buf.readByte() & 0xFF;
                f.append(Character.forDigit(colours >> 4, 16));
                b.append(Character.forDigit(colours & 15, 16));
            }
            text[y] = t.toString();
            fore[y] = f.toString();
            back[y] = b.toString();
        }
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(colour);
        buf.writeVarInt(width);
        buf.writeVarInt(height);
        buf.writeInt(cursorX);
        buf.writeInt(cursorY);
        buf.writeBoolean(blink);
        buf.writeByte(textColour);
        buf.writeByte(backgroundColour);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                buf.writeByte(text[y].charAt(x));
                buf.writeByte(Character.digit(fore[y].charAt(x), 16) << 4 | Character.digit(back[y].charAt(x), 16));
            }
        }
    }

    public static TerminalState create(NetworkedTerminal terminal) {
        return new TerminalState(terminal);
    }

    /** Resizes the terminal to this state and copies contents, cursor and colours into it. */
    public void apply(NetworkedTerminal terminal) {
        terminal.resize(width, height);
        for (int y = 0; y < height; y++) {
            terminal.setCursorPos(0, y);
            terminal.blit(text[y], fore[y], back[y]);
        }
        terminal.setCursorPos(cursorX, cursorY);
        terminal.setCursorBlink(blink);
        terminal.setTextColour(textColour);
        terminal.setBackgroundColour(backgroundColour);
    }

    /** A new terminal holding this state. */
    public NetworkedTerminal create() {
        NetworkedTerminal terminal = new NetworkedTerminal(width, height, colour, () -> {});
        apply(terminal);
        return terminal;
    }
}
