// Stand-in for Minecraft's ListTag: a list NBT value whose elements all have one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    /** The element type id, TAG_END (0) while nothing was added. */
    public int getElementType() { return type; }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    /**
     * Removing the last element keeps the old element type, whereas the game resets it to TAG_END
     * (0).
     */
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public Tag set(int i, Tag tag) {
        check(tag);
        return list.set(i, tag);
    }

    @Override public void add(int i, Tag tag) {
        check(tag);
        list.add(i, tag);
    }

    private void check(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Cannot add an end tag to a list");
        if (type != TAG_END && type != tag.getId() && !list.isEmpty())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
    }

    private Tag at(int i, int id) { return i >= 0 && i < list.size() && list.get(i).getId() == id ? list.get(i) : null; }

    public CompoundTag getCompound(int i) { return at(i, TAG_COMPOUND) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String getString(int i) {
        Tag t = i >= 0 && i < list.size() ? list.get(i) : null;
        return t == null ? "" : t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }
    public float getFloat(int i) { return at(i, TAG_FLOAT) instanceof NumericTag n ? n.getAsFloat() : 0f; }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    @Override public String getAsString() { return toString(); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
