// Bukkit API stand-in: only the materials that StatsPlugin shows.
package org.bukkit;

public enum Material {
    BEACON, BOOK, BOOKSHELF, CLOCK, COMPASS, DIAMOND, EMERALD, GOLD_BLOCK, GOLD_INGOT, IRON_DOOR,
    NETHERITE_INGOT, NETHER_STAR, PAPER, PLAYER_HEAD
}
