// Server console stand-in: runs the stand-in Server in this folder and the lines of standard input
// on the one main thread that also runs 20 ticks a second.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Console {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("."), Console::print);
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) {
                lines.add(in.nextLine().trim());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
            server.tick(1);
            String line = lines.poll();
            if ("stop".equals(line)) {
                break;
            }
            try {
                if (line != null && !line.isEmpty()) {
                    run(server, line);
                }
            } catch (RuntimeException e) {
                print(line + ": " + e);
            }
        }
        server.stop();
    }

    /** join NAME, quit NAME, op NAME, as NAME COMMAND, click NAME SLOT, or a command for the console. */
    private static void run(Server server, String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(online(server, words[1]));
            case "op" -> server.op(words[1]);
            case "as" -> {
                Player player = online(server, words[1]);
                InventoryView before = player.getOpenInventory();
                server.dispatchCommand(player, words[2]);
                if (player.getOpenInventory() != before) {
                    show(player.getName(), player.getOpenInventory());
                }
            }
            case "click" -> print(words[1] + " clicks slot " + Integer.parseInt(words[2]) + ": "
                + (server.click(online(server, words[1])) ? "cancelled" : "not cancelled"));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private static Player online(Server server, String name) {
        return Objects.requireNonNull(server.getPlayer(name), name + " is not online");
    }

    private static void show(String name, InventoryView view) {
        print(name + " opens " + view.getTitle());
        Inventory inventory = view.getTopInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                print("  " + slot + " " + item.getType() + " " + item.getItemMeta().getDisplayName() + ": "
                    + String.join(" | ", item.getItemMeta().getLore()));
            }
        }
    }

    /** Colour codes (§ and one character) are left out. */
    private static void print(String text) {
        System.out.println(text.replaceAll("§.", ""));
    }
}
