/*
 * Drives StatsPlugin end to end through the org.bukkit Server class. First, start can seed
 * stats.yml. It then builds a Server that reads plugin.yml, creates the plug-in and enables it
 * inside a temporary folder. Tests join, quit, op and tick players by name. They read results
 * either from the YAML that onDisable or a timed save writes, or from the item names and lore of
 * the /stats inventory through assertShows. All console and player messages land in messages, and
 * Bukkit's static calls go to whichever Server was built last.
 */
package de.vallalix.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Each test runs StatsPlugin as the stand-in server loads it from plugin.yml. */
class StatsPluginTest {
    /**
     * JUnit gives each test a new empty folder, so a seed exists at enable only when start writes
     * one.
     */
    @TempDir
    File folder;
    /**
     * Filled by the Server's output consumer; a player's messages arrive as the name, a colon and
     * the text.
     */
    final List<String> messages = new ArrayList<>();
    Server server;

    private void start(String statsYml) throws Exception {
        if (statsYml != null) {
            // The plug-in folder does not exist yet, so it is made first; writing the seed before
            // the Server starts lets onEnable load it.
            statsFile().getParentFile().mkdirs();
            Files.writeString(statsFile().toPath(), statsYml);
        }
        // Building the Server also points Bukkit's static calls at it, which matters when a test
        // starts a second one.
        server = new Server(folder, messages::add);
        server.start();
    }

    private File statsFile() {
        return new File(folder, "plugins/StatsPlugin/stats.yml");
    }

    private Map<String, Object> saved() throws Exception {
        // Time keys come back as strings because the saved file quotes them, so tests look them up
        // as strings.
        return new Yaml().load(Files.readString(statsFile().toPath()));
    }

    // Samples, joins included, are keyed by their millisecond, so each one that a test makes gets its own.
    private Player join(String name) throws InterruptedException {
        Thread.sleep(2);
        return server.join(name);
    }

    private void tick(int ticks) throws InterruptedException {
        // Same 2 ms pause as join, so a sample taken on this tick does not share a millisecond
        // with one just before it.
        Thread.sleep(2);
        server.tick(ticks);
    }

    private static String hoursAgo(long hours) {
        // Quoted so YAML reads the key as a string; one hour before a clock of 10,000,000 ms gives
        // '6400000'.
        return "'" + (System.currentTimeMillis() - hours * 3_600_000L) + "'";
    }

    /** NAME, made an op, types /stats; the slot's name and lore must hold the text. */
    private void assertShows(String name, int slot, String text) {
        // Running /stats again rebuilds the inventory, so each call reads current figures. The op
        // step is needed because a non-op only gets the refusal message.
        Player player = server.getPlayer(name);
        server.op(name);
        server.dispatchCommand(player, "stats");
        ItemMeta meta = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        String shown = meta.getDisplayName() + " " + String.join(" ", meta.getLore());
        assertTrue(shown.contains(text), shown);
    }

    @Test
    void enableCreatesTheFileLogsAndLoadsWhatIsThere() throws Exception {
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("StatsPlugin");
        // The filter returns add's true, so records still pass; it is cleared after start so later
        // records are not collected.
        logger.setFilter(record -> log.add(record.getMessage()));
        start(null);
        logger.setFilter(null);
        assertEquals(List.of("StatsPlugin v1.0.0 by examplemaker wurde aktiviert!"), log);
        assertTrue(statsFile().isFile());
        server.stop();

        // Both time keys are one hour old, well inside the 365-day limit, so the reload keeps
        // them.
        String yml = "playerCounts:\n  " + hoursAgo(1) + ": 3\nplayerJoins:\n  " + hoursAgo(1) + ": someone\n"
            + "peakPlayers24h: 1\npeakPlayers7d: 2\npeakPlayers30d: 3\npeakPlayers365d: 4\npeakPlayersAllTime: 5\n"
            + "totalJoins: 6\n";
        start(yml);
        server.stop();
        Map<String, Object> saved = saved();
        // Each seeded key must be saved back with its seeded value after a start and stop with no
        // player online.
        new Yaml().<Map<String, Object>>load(yml).forEach((key, value) -> assertEquals(value, saved.get(key), key));
    }

    @Test
    void disableWritesStatsFile() throws Exception {
        start(null);
        Player alice = join("alice");
        server.stop();
        Map<String, Object> saved = saved();
        // One join gives one count sample of 1 and one join entry holding the player's UUID
        // string.
        assertEquals(List.of(1), List.copyOf(((Map<?, ?>) saved.get("playerCounts")).values()));
        assertEquals(List.of(alice.getUniqueId().toString()),
            List.copyOf(((Map<?, ?>) saved.get("playerJoins")).values()));
        for (String key : List.of("peakPlayers24h", "peakPlayers7d", "peakPlayers30d", "peakPlayers365d",
                "peakPlayersAllTime", "totalJoins")) {
            assertEquals(1, saved.get(key), key);
        }
        // SnakeYAML reads a whole number too large for int as Long, as a millisecond time is.
        assertTrue(saved.get("lastUpdate") instanceof Long);
    }

    @Test
    void samplesTheOnlineCountEvery1200Ticks() throws Exception {
        start(null);
        join("alice");
        join("bob");
        tick(1199);
        // Slot 49 counts stored samples: one per join so far, none yet from the timer.
        assertShows("alice", 49, "§e2 §7(Spielerzahl)");
        tick(1);
        assertShows("alice", 49, "§e3 §7(Spielerzahl)");
    }

    @Test
    void savesEvery6000Ticks() throws Exception {
        start(null);
        join("alice");
        tick(5999);
        // Enable left the file empty, and nothing is saved before tick 6000.
        assertEquals(0, statsFile().length());
        tick(1);
        assertEquals(1, saved().get("totalJoins"));
    }

    @Test
    void joinIsRecordedCountedAndSampled() throws Exception {
        start(null);
        join("alice");
        assertShows("alice", 38, "§31 Joins");
        assertShows("alice", 49, "§e1 §7(Spielerzahl)");
        // These joins skip the 2 ms pause, so some may share a millisecond key, yet the total must
        // still reach 51.
        IntStream.range(0, 50).forEach(i -> server.join("p" + i));
        assertShows("alice", 38, "§351 Joins");
    }

    @Test
    void quitSamples20TicksLaterWithoutThePlayerWhoLeft() throws Exception {
        start(null);
        join("alice");
        server.quit(join("bob"));
        tick(19);
        assertShows("alice", 49, "§e2 §7(Spielerzahl)");
        tick(1);
        // The quit sample counts only alice, so the average is (1 + 2 + 1) / 3 = 1.33.
        assertShows("alice", 10, "§a1.33 Spieler");
    }

    @Test
    void statsRefusesConsoleAndPlayersWithoutPermissionAndShowsTheInventory() throws Exception {
        start(null);
        Player alice = join("alice");
        join("bob");
        server.dispatchCommand(server.getConsoleSender(), "stats");
        server.dispatchCommand(server.getPlayer("bob"), "stats");
        // The console's reply has no name before it, unlike bob's, which comes through
        // Player.sendMessage.
        assertEquals(List.of("§cNur Spieler können diesen Befehl nutzen!",
            "bob: §cDu hast keine Berechtigung für diesen Befehl!"), messages);

        // Two online out of the Server's fixed maximum of 20.
        assertShows("alice", 49, "§a2 §7/ §e20 Spieler");
        assertEquals("§6§lSpieler Statistiken", alice.getOpenInventory().getTitle());
        Inventory inventory = alice.getOpenInventory().getTopInventory();
        assertEquals(List.of(10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33, 38, 39, 40, 41, 42, 49),
            IntStream.range(0, inventory.getSize()).filter(slot -> inventory.getItem(slot) != null).boxed().toList());
    }

    @Test
    void clicksAreCancelledOnlyInTheStatsInventory() throws Exception {
        start(null);
        Player alice = join("alice");
        Player bob = join("bob");
        assertShows("alice", 49, "Aktuell Online");
        // alice's open view is the stats inventory; bob's is his default one.
        assertTrue(server.click(alice));
        assertFalse(server.click(bob));
    }

    @Test
    void peakWindowsReachTheirOwnSamplesAndAllTimeNeverDrops() throws Exception {
        // Alice's join adds a sample of 1 now. The 24 h window sees only that sample (1), 7 d also
        // sees the 48 h sample (4), and 30 d and 365 d see the 240 h one (6). All-time keeps the
        // seeded 9 though no sample reaches it.
        start("playerCounts:\n  " + hoursAgo(48) + ": 4\n  " + hoursAgo(240) + ": 6\npeakPlayersAllTime: 9\n");
        join("alice");
        assertShows("alice", 20, "§a1 Spieler");
        assertShows("alice", 21, "§a4 Spieler");
        assertShows("alice", 22, "§a6 Spieler");
        assertShows("alice", 23, "§a6 Spieler");
        assertShows("alice", 24, "§a9 Spieler");
    }

    @Test
    void samplesAndJoinsOlderThan365DaysArePruned() throws Exception {
        String old = hoursAgo(400 * 24);
        String kept = hoursAgo(100 * 24);
        start("playerCounts:\n  " + old + ": 3\n  " + kept + ": 2\n"
            + "playerJoins:\n  " + old + ": someone\n  " + kept + ": other\ntotalJoins: 7\n");
        join("alice");
        assertShows("alice", 49, "§e2 §7(Spielerzahl) §e2 §7(Joins)");
        // Pruning leaves the join total alone: seeded 7 plus alice's join gives 8.
        assertShows("alice", 42, "§38 Joins");
        server.stop();
        for (String section : List.of("playerCounts", "playerJoins")) {
            Map<?, ?> saved = (Map<?, ?>) saved().get(section);
            assertFalse(saved.containsKey(old.replace("'", "")), section);
            assertTrue(saved.containsKey(kept.replace("'", "")), section);
        }
    }

    @Test
    void averagesTakeOnlyTheSamplesInTheirRange() throws Exception {
        start("playerCounts:\n  " + hoursAgo(2) + ": 5\n");
        join("alice");
        // The sample from two hours ago falls outside slot 10's range, leaving alice's 1; slot 11
        // takes both, (5 + 1) / 2 = 3.00.
        assertShows("alice", 10, "§a1.00 Spieler");
        assertShows("alice", 11, "§a3.00 Spieler");
    }

    @Test
    void uniquePlayersCountEachUuidOnceAndJoinsEachJoin() throws Exception {
        start("playerJoins:\n  " + hoursAgo(48) + ": someone\n");
        server.quit(join("alice"));
        join("alice");
        join("bob");
        // alice's two joins share one UUID, so slots 29 and 38 show 2 players but 3 joins. Adding
        // the 48-hour entry in slots 30 and 39 gives 3 and 4.
        assertShows("alice", 29, "§d2 Spieler");
        assertShows("alice", 38, "§33 Joins");
        assertShows("alice", 30, "§d3 Spieler");
        assertShows("alice", 39, "§34 Joins");
    }
}
