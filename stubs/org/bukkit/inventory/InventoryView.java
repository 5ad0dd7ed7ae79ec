// Bukkit API stand-in: the inventory a player has open, with its title.
package org.bukkit.inventory;

public record InventoryView(Inventory top) {
    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return top.title;
    }
}
