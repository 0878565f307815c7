// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with var-ints and NBT.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * Shares the source's bytes but keeps its own reader and writer index (set from the source's at construction),
 * so encode and decode a payload on the same FriendlyByteBuf.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * Unlike the game's class, which forwards every call to the source and so moves the source's
     * own indices, reading or writing here leaves the source's indices as they were.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** Writes the tag in the binary NBT encoding of NbtIo (null as a lone end id). */
    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads what writeNbt wrote; null for a null tag. */
    public static CompoundTag readNbt(ByteBuf buf) {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buf));
            if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
            throw new IllegalStateException("Expected a compound tag, got type " + tag.getId());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
