// Stand-in for Minecraft's NumericTag: the base of the number tags, readable as any number type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;

    NumericTag(Number value) { this.value = value; }

    public Number getAsNumber() { return value; }
    public byte getAsByte() { return value.byteValue(); }
    /**
     * A float or double truncates toward zero here (-1.5 gives -1), while the game's float and
     * double tags round down (-2).
     */
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }

    @Override public NumericTag copy() { return this; }
    @Override public String getAsString() { return value.toString(); }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
