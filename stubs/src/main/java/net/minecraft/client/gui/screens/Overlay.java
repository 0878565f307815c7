// Stand-in for Minecraft's Overlay: a full-window overlay such as the loading screen; none is ever shown here.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
