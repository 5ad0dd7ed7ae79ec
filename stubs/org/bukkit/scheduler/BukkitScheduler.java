// Bukkit API stand-in: counts the Server's ticks and runs each task on the tick it is due.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(Runnable runnable, long first, long period) {
        boolean due(long tick) {
            return tick == first || period > 0 && tick > first && (tick - first) % period == 0;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Returns nothing, so tasks can't be cancelled; Bukkit returns a cancellable BukkitTask.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due(currentTick)) {
                task.runnable().run();
            }
        }
        tasks.removeIf(task -> task.period() == 0 && task.first() <= currentTick);
    }
}
