// Bukkit API stand-in: fired once the player is online.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerJoinEvent(Player player) {
    public Player getPlayer() {
        return player;
    }
}
