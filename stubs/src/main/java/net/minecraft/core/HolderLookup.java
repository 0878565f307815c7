// Stand-in for Minecraft's HolderLookup; its Provider is only passed through here (saving, loading, codecs).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
