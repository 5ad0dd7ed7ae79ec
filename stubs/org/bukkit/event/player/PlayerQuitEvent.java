// Bukkit API stand-in: fired while the leaving player is still online.
package org.bukkit.event.player;

public class PlayerQuitEvent {
}
