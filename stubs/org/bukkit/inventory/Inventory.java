// Bukkit API stand-in: numbered slots under a title.
package org.bukkit.inventory;

public class Inventory {
    final String title;
    private final ItemStack[] items;

    /**
     * This stub accepts any size, unlike Bukkit's createInventory, which throws for a size that is
     * not a multiple of 9.
     */
    public Inventory(int size, String title) {
        this.title = title;
        items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }
}
