/*
 * Records how many players are online once a minute and logs every join with the player's UUID.
 * Both are held in memory keyed by epoch milliseconds and saved with the peak values to stats.yml
 * in the plugin's data folder. onEnable loads the file and then schedules sampling and periodic
 * saving; join and quit events add extra samples, and onDisable saves once more. Each sample
 * recomputes the rolling peaks and prunes data older than 365 days. The /stats command opens a
 * read-only 54-slot view that shows averages, peaks, unique players and join counts computed from
 * the same maps.
 */
package de.vallalix.stats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class StatsPlugin extends JavaPlugin implements Listener {
    private File dataFile;
    private FileConfiguration data;
    /**
     * Samples of Bukkit.getOnlinePlayers().size() keyed by the System.currentTimeMillis() of the
     * sampling call; a second sample in the same millisecond replaces the first.
     */
    private Map<Long, Integer> playerCounts = new HashMap<>();
    /**
     * Join log from millisecond timestamp to the joining player's UUID string; onJoin keeps the
     * keys unique, so each join stays a separate entry.
     */
    private Map<Long, String> playerJoins = new HashMap<>();
    /**
     * The peak fields cache the results of the latest savePlayerCount and are stored in stats.yml,
     * so the GUI shows them without rescanning the samples.
     */
    private int peakPlayers24h = 0;
    private int peakPlayers7d = 0;
    private int peakPlayers30d = 0;
    private int peakPlayers365d = 0;
    /**
     * Only ever rises, because it is compared against each new sample and never recomputed from
     * the pruned map.
     */
    private int peakPlayersAllTime = 0;
    /**
     * Counts every join since the file was created; unlike playerJoins it is never pruned, so it
     * can exceed playerJoins.size().
     */
    private int totalJoins = 0;

    @Override
    public void onEnable() {
        // Registers onJoin, onQuit and onInventoryClick; /stats reaches onCommand through
        // JavaPlugin instead.
        getServer().getPluginManager().registerEvents(this, this);
        // loadData must run before the timers start, so that data, dataFile and the maps exist
        // when savePlayerCount or saveData first fire.
        loadData();
        
        // Task um alle 60 Sekunden die Spieleranzahl zu speichern
        Bukkit.getScheduler().runTaskTimer(this, this::savePlayerCount, 1200L, 1200L); // 1200 Ticks = 60 Sekunden
        
        // Task um alle 5 Minuten die Daten zu speichern
        Bukkit.getScheduler().runTaskTimer(this, this::saveData, 6000L, 6000L); // 6000 Ticks = 5 Minuten
        
        getLogger().info("StatsPlugin v1.0.0 by examplemaker wurde aktiviert!");
    }

    @Override
    public void onDisable() {
        // Final save, so samples taken since the last five-minute save are not lost.
        saveData();
        getLogger().info("StatsPlugin wurde deaktiviert!");
    }

    private void loadData() {
        dataFile = new File(getDataFolder(), "stats.yml");
        // Creates the folder and an empty file on first start; if creation fails, the error is
        // only logged and loading continues.
        if (!dataFile.exists()) {
            getDataFolder().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Konnte stats.yml nicht erstellen!");
                e.printStackTrace();
            }
        }
        
        data = YamlConfiguration.loadConfiguration(dataFile);
        
        // Lade Spielerzahlen
        if (data.contains("playerCounts")) {
            // Keys are the millisecond timestamps written by saveData; a key that is not a number
            // makes Long.parseLong throw NumberFormatException out of loadData.
            for (String key : data.getConfigurationSection("playerCounts").getKeys(false)) {
                long timestamp = Long.parseLong(key);
                int count = data.getInt("playerCounts." + key);
                playerCounts.put(timestamp, count);
            }
        }
        
        // Lade Join-Daten
        if (data.contains("playerJoins")) {
            for (String key : data.getConfigurationSection("playerJoins").getKeys(false)) {
                long timestamp = Long.parseLong(key);
                String uuid = data.getString("playerJoins." + key);
                playerJoins.put(timestamp, uuid);
            }
        }
        
        // Missing keys give 0, so a fresh file starts every peak and the join total at zero.
        peakPlayers24h = data.getInt("peakPlayers24h", 0);
        peakPlayers7d = data.getInt("peakPlayers7d", 0);
        peakPlayers30d = data.getInt("peakPlayers30d", 0);
        peakPlayers365d = data.getInt("peakPlayers365d", 0);
        peakPlayersAllTime = data.getInt("peakPlayersAllTime", 0);
        totalJoins = data.getInt("totalJoins", 0);
    }

    private void saveData() {
        try {
            // Speichere Spielerzahlen
            data.set("playerCounts", null);
            for (Map.Entry<Long, Integer> entry : playerCounts.entrySet()) {
                data.set("playerCounts." + entry.getKey(), entry.getValue());
            }
            
            // Speichere Join-Daten
            data.set("playerJoins", null);
            for (Map.Entry<Long, String> entry : playerJoins.entrySet()) {
                data.set("playerJoins." + entry.getKey(), entry.getValue());
            }
            
            data.set("peakPlayers24h", peakPlayers24h);
            data.set("peakPlayers7d", peakPlayers7d);
            data.set("peakPlayers30d", peakPlayers30d);
            data.set("peakPlayers365d", peakPlayers365d);
            data.set("peakPlayersAllTime", peakPlayersAllTime);
            data.set("totalJoins", totalJoins);
            // lastUpdate is written here but never read back by loadData.
            data.set("lastUpdate", System.currentTimeMillis());
            data.save(dataFile);
        } catch (IOException e) {
            // The in-memory maps are left unchanged, so the next timer run writes them again.
            getLogger().severe("Fehler beim Speichern der Daten!");
            e.printStackTrace();
        }
    }

    /**
     * Each window's peak starts from the current count and is raised by any stored sample newer
     * than that window's cutoff, so the sample just stored always lies inside every window.
     * Example: samples of 4 two hours ago and 9 three days ago, current 6: peak24h is 6, and
     * peak7d, peak30d and peak365d are 9.
     */
    private void savePlayerCount() {
        long timestamp = System.currentTimeMillis();
        int count = Bukkit.getOnlinePlayers().size();
        playerCounts.put(timestamp, count);
        
        // Update all-time peak sofort
        if (count > peakPlayersAllTime) {
            peakPlayersAllTime = count;
        }
        
        // Berechne und aktualisiere Peaks für verschiedene Zeiträume
        long oneDayAgo = timestamp - (24 * 60 * 60 * 1000);
        // 24*60*60*1000 is 86,400,000 and still fits an int; the 30-day span (2,592,000,000 ms)
        // exceeds Integer.MAX_VALUE, which is why the longer windows use a long literal.
        int peak24h = count;
        for (Map.Entry<Long, Integer> entry : playerCounts.entrySet()) {
            if (entry.getKey() > oneDayAgo && entry.getValue() > peak24h) {
                peak24h = entry.getValue();
            }
        }
        peakPlayers24h = peak24h;
        
        long sevenDaysAgo = timestamp - (7 * 24 * 60 * 60 * 1000L);
        int peak7d = count;
        for (Map.Entry<Long, Integer> entry : playerCounts.entrySet()) {
            if (entry.getKey() > sevenDaysAgo && entry.getValue() > peak7d) {
                peak7d = entry.getValue();
            }
        }
        peakPlayers7d = peak7d;
        
        long thirtyDaysAgo = timestamp - (30 * 24 * 60 * 60 * 1000L);
        int peak30d = count;
        for (Map.Entry<Long, Integer> entry : playerCounts.entrySet()) {
            if (entry.getKey() > thirtyDaysAgo && entry.getValue() > peak30d) {
                peak30d = entry.getValue();
            }
        }
        peakPlayers30d = peak30d;
        
        long oneYearAgo = timestamp - (365L * 24 * 60 * 60 * 1000);
        int peak365d = count;
        for (Map.Entry<Long, Integer> entry : playerCounts.entrySet()) {
            if (entry.getKey() > oneYearAgo && entry.getValue() > peak365d) {
                peak365d = entry.getValue();
            }
        }
        peakPlayers365d = peak365d;
        
        // Lösche alte Einträge (älter als 365 Tage) aus playerCounts
        playerCounts.entrySet().removeIf(entry -> entry.getKey() < oneYearAgo);
        // Lösche alte Join-Daten
        playerJoins.entrySet().removeIf(entry -> entry.getKey() < oneYearAgo);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Registriere den Join
        long timestamp = System.currentTimeMillis();
        // A join in an already used millisecond takes the next free earlier one, so none is lost.
        while (playerJoins.containsKey(timestamp)) timestamp--;
        // The key is the adjusted timestamp, not the original one, so getTotalJoins sees this join
        // as a separate entry.
        playerJoins.put(timestamp, e.getPlayer().getUniqueId().toString());
        totalJoins++;
        
        // Aktualisiere auch die Spielerzahl
        savePlayerCount();
    }

    /**
     * Sampling 20 ticks later (about one second) counts the players after the quit has been
     * processed rather than during the event.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Aktualisiere die Spielerzahl nach einem kurzen Delay
        Bukkit.getScheduler().runTaskLater(this, this::savePlayerCount, 20L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only /stats is handled; returning false for any other command lets Bukkit show its usage
        // text.
        if (cmd.getName().equalsIgnoreCase("stats")) {
            // Console senders are turned away because the result is an inventory view that only a
            // player can open.
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cNur Spieler können diesen Befehl nutzen!");
                return true;
            }
            
            Player p = (Player) sender;
            if (!p.hasPermission("stats.admin")) {
                p.sendMessage("§cDu hast keine Berechtigung für diesen Befehl!");
                return true;
            }
            
            openStatsGUI(p);
            return true;
        }
        return false;
    }

    private void openStatsGUI(Player p) {
        // 54 slots make six rows of nine, so slot n sits in row n/9, column n%9: 10–15 are row 1,
        // columns 1–6, and 49 is the middle of the bottom row. onInventoryClick matches this exact
        // title string.
        Inventory inv = Bukkit.createInventory(null, 54, "§6§lSpieler Statistiken");
        // A single now value is used for every range, so all tiles describe the same instant.
        long now = System.currentTimeMillis();
        
        // Durchschnittliche Spielerzahlen für verschiedene Zeiträume
        inv.setItem(10, createStatsItem(Material.CLOCK, "§e§lLetzte Stunde", 
            getAverageInTimeRange(now - 60*60*1000, now)));
        inv.setItem(11, createStatsItem(Material.COMPASS, "§e§lLetzte 24 Stunden", 
            getAverageInTimeRange(now - 24*60*60*1000, now)));
        inv.setItem(12, createStatsItem(Material.PAPER, "§e§lLetzte 7 Tage", 
            getAverageInTimeRange(now - 7L*24*60*60*1000, now)));
        inv.setItem(13, createStatsItem(Material.BOOK, "§e§lLetzte 30 Tage", 
            getAverageInTimeRange(now - 30L*24*60*60*1000, now)));
        inv.setItem(14, createStatsItem(Material.BOOKSHELF, "§e§lLetzte 365 Tage", 
            getAverageInTimeRange(now - 365L*24*60*60*1000, now)));
        // Start 0 takes every stored sample, which after pruning covers at most the last 365 days.
        inv.setItem(15, createStatsItem(Material.NETHER_STAR, "§e§lGesamtstatistik", 
            getAverageInTimeRange(0, now)));
            
        // Peak-Spielerzahlen
        inv.setItem(20, createPeakItem(Material.GOLD_INGOT, "§6§lPeak 24h", peakPlayers24h));
        inv.setItem(21, createPeakItem(Material.GOLD_BLOCK, "§6§lPeak 7 Tage", peakPlayers7d));
        inv.setItem(22, createPeakItem(Material.DIAMOND, "§b§lPeak 30 Tage", peakPlayers30d));
        inv.setItem(23, createPeakItem(Material.EMERALD, "§a§lPeak 365 Tage", peakPlayers365d));
        inv.setItem(24, createPeakItem(Material.NETHERITE_INGOT, "§5§lPeak All Time", peakPlayersAllTime));
        
        // Unique Player
        inv.setItem(29, createUniquePlayersItem(Material.PLAYER_HEAD, "§d§lUnique 24h", 
            getUniquePlayers(now - 24*60*60*1000, now)));
        inv.setItem(30, createUniquePlayersItem(Material.PLAYER_HEAD, "§d§lUnique 7 Tage", 
            getUniquePlayers(now - 7L*24*60*60*1000, now)));
        inv.setItem(31, createUniquePlayersItem(Material.PLAYER_HEAD, "§d§lUnique 30 Tage", 
            getUniquePlayers(now - 30L*24*60*60*1000, now)));
        inv.setItem(32, createUniquePlayersItem(Material.PLAYER_HEAD, "§d§lUnique 365 Tage", 
            getUniquePlayers(now - 365L*24*60*60*1000, now)));
        inv.setItem(33, createUniquePlayersItem(Material.PLAYER_HEAD, "§d§lUnique All Time", 
            getUniquePlayers(0, now)));
            
        // Total Joins
        inv.setItem(38, createTotalJoinsItem(Material.IRON_DOOR, "§3§lJoins 24h", 
            getTotalJoins(now - 24*60*60*1000, now)));
        inv.setItem(39, createTotalJoinsItem(Material.IRON_DOOR, "§3§lJoins 7 Tage", 
            getTotalJoins(now - 7L*24*60*60*1000, now)));
        inv.setItem(40, createTotalJoinsItem(Material.IRON_DOOR, "§3§lJoins 30 Tage", 
            getTotalJoins(now - 30L*24*60*60*1000, now)));
        inv.setItem(41, createTotalJoinsItem(Material.IRON_DOOR, "§3§lJoins 365 Tage", 
            getTotalJoins(now - 365L*24*60*60*1000, now)));
        // Uses the totalJoins counter instead of getTotalJoins(0, now), because the join log only
        // holds the last year.
        inv.setItem(42, createTotalJoinsItem(Material.IRON_DOOR, "§3§lJoins All Time", totalJoins));
        
        // Aktuelle Spielerzahl
        ItemStack current = new ItemStack(Material.BEACON);
        ItemMeta currentMeta = current.getItemMeta();
        currentMeta.setDisplayName("§a§lAktuell Online");
        // The data-point lines show the current map sizes; at one sample a minute, plus extra
        // samples on joins and quits, playerCounts gains at least 1,440 entries a day until
        // pruning removes them.
        currentMeta.setLore(Arrays.asList(
            "§7Jetzt online:",
            "§a" + Bukkit.getOnlinePlayers().size() + " §7/ §e" + Bukkit.getMaxPlayers() + " Spieler",
            "",
            "§7Datenpunkte:",
            "§e" + playerCounts.size() + " §7(Spielerzahl)",
            "§e" + playerJoins.size() + " §7(Joins)"
        ));
        current.setItemMeta(currentMeta);
        inv.setItem(49, current);
        
        p.openInventory(inv);
    }
    
    private ItemStack createPeakItem(Material mat, String name, int peak) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(
            "§7Höchste Spielerzahl:",
            "§a" + peak + " Spieler"
        ));
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createUniquePlayersItem(Material mat, String name, int unique) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(
            "§7Verschiedene Spieler:",
            "§d" + unique + " Spieler"
        ));
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createTotalJoinsItem(Material mat, String name, int joins) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(
            "§7Gesamte Joins:",
            "§3" + joins + " Joins"
        ));
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Counts distinct UUIDs among the joins with start ≤ timestamp ≤ end. Example: joins by A, B
     * and A in range give 2 here and 3 from getTotalJoins.
     */
    private int getUniquePlayers(long start, long end) {
        Set<String> uniqueUUIDs = new HashSet<>();
        for (Map.Entry<Long, String> entry : playerJoins.entrySet()) {
            if (entry.getKey() >= start && entry.getKey() <= end) {
                uniqueUUIDs.add(entry.getValue());
            }
        }
        return uniqueUUIDs.size();
    }
    
    /**
     * Counts every logged join in the inclusive range, including repeated joins by the same
     * player.
     */
    private int getTotalJoins(long start, long end) {
        int count = 0;
        for (Map.Entry<Long, String> entry : playerJoins.entrySet()) {
            if (entry.getKey() >= start && entry.getKey() <= end) {
                count++;
            }
        }
        return count;
    }

    private ItemStack createStatsItem(Material mat, String name, double avg) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(
            "§7Durchschnittliche Spieler:",
            "§a" + String.format("%.2f", avg) + " Spieler",
            "",
            "§7Klicken für Details"
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Averages the samples whose timestamps lie in the inclusive range; with no sample in range it
     * returns the current online count instead of 0.
     */
    private double getAverageInTimeRange(long start, long end) {
        List<Integer> counts = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : playerCounts.entrySet()) {
            if (entry.getKey() >= start && entry.getKey() <= end) {
                counts.add(entry.getValue());
            }
        }
        if (counts.isEmpty()) return Bukkit.getOnlinePlayers().size();
        return counts.stream().mapToInt(Integer::intValue).average().orElse(0.0);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Matching is by exact title, so both title strings must stay equal. Cancelling blocks
        // taking or moving items in the view, and also blocks clicks in the player's own inventory
        // while the view is open.
        if (e.getView().getTitle().equals("§6§lSpieler Statistiken")) {
            e.setCancelled(true);
        }
    }
}
