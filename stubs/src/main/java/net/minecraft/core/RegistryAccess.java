// Stand-in for Minecraft's RegistryAccess: the registries a level or a buffer hands around; it carries nothing.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
