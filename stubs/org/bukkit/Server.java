// Minecraft server stand-in, not a real one: loads the plug-in that plugin.yml names and runs its
// ticks, events and commands for players who join and quit by name; no world, network or game.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private Map<?, ?> commands;
    private JavaPlugin plugin;

    /** Each message to a player or the console goes to out, a player's with the name before it. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void start() throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return onlinePlayers.values();
    }

    public int getMaxPlayers() {
        // Fixed here; Bukkit returns the server's configured player limit.
        return 20;
    }

    public Player getPlayer(String name) {
        return onlinePlayers.get(name);
    }

    public CommandSender getConsoleSender() {
        return out::accept;
    }

    public void op(String name) {
        ops.add(name);
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public void print(String message) {
        out.accept(message);
    }

    public Player join(String name) {
        Player player = new Player(this, name);
        onlinePlayers.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        // This event names no player, unlike Bukkit's, which gives the one quitting.
        pluginManager.callEvent(new PlayerQuitEvent());
        onlinePlayers.remove(player.getName());
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        if (!commands.containsKey(words[0])) {
            sender.sendMessage("Unknown command");
            return;
        }
        // onCommand's result is ignored; Bukkit sends the plugin.yml usage text when it returns
        // false.
        plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** True when a handler cancelled the click. */
    public boolean click(Player player) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory());
        pluginManager.callEvent(event);
        return event.isCancelled();
    }
}
