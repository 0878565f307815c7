// Stand-in for Minecraft's ClientPacketListener: the client's connection; it exists while joined to a server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
