// Stand-in for Minecraft's PlayerList: the players online on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    // Joins the player to the server and to its level.
    public void placeNewPlayer(ServerPlayer player) {
        // No PlayerLoggedInEvent is posted here, unlike the game, which posts it as the player
        // joins.
        players.add(player);
        player.serverLevel().players().add(player);
    }

    // Logs the player out: PlayerLoggedOutEvent is posted, then it leaves its level and the list and is no longer alive.
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().players().remove(player);
        players.remove(player);
        player.discard();
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }
}
