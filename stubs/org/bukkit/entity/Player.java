// Bukkit API stand-in: a player, whose UUID is the offline-mode one made from the name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private InventoryView openInventory = new InventoryView(new Inventory(36, "Inventory"));

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** An op has every permission, the others have none. */
    public boolean hasPermission(String permission) {
        // Bukkit also gives non-ops every permission whose default is true.
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + message);
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory);
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }
}
