/*
 * Turns a ComputerCraft terminal into bytes with TerminalState's stream codec and back, for
 * storing and publishing monitor screens.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import dev.ralvebex.module.MonitorModule;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

final class MonitorTerminalCodec {
    static byte[] encode(NetworkedTerminal terminal) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            TerminalState.STREAM_CODEC.encode(buf, TerminalState.create(terminal));
            var out = new byte[buf.readableBytes()];
            // getBytes copies from readerIndex without moving it, and the buffer is released in
            // finally whatever happens.
            buf.getBytes(buf.readerIndex(), out);
            return out;
        } finally {
            buf.release();
        }
    }

    static NetworkedTerminal decode(byte[] data) {
        // Empty input, or input larger than MAX_SCREEN_BYTES, returns null without decoding.
        if (data.length == 0 || data.length > MonitorModule.MAX_SCREEN_BYTES) return null;
        var buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        try {
            // Peek at the dimensions before decoding, then rewind for the full decode
            buf.readBoolean();
            int width = buf.readVarInt();
            int height = buf.readVarInt();
            // Width must be 1 to 102 and height 1 to 38; otherwise the exception reaches the
            // caller after the buffer is released.
            if (width < 1 || width > 102 || height < 1 || height > 38)
                throw new IllegalArgumentException("Invalid terminal dimensions");
            buf.readerIndex(0);
            return TerminalState.STREAM_CODEC.decode(buf).create();
        } finally {
            buf.release();
        }
    }
}
