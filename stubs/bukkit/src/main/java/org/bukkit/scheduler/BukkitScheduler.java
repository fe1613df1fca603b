/*
 * Stand-in for Bukkit's scheduler (not Bukkit's own code): a tick counter; advancing runs the
 * tasks that fall due, in the order they were scheduled.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private static class Task {
		JavaPlugin plugin;
		Runnable runnable;
		long due;
		long period;
	}

	private final List<Task> tasks = new ArrayList<Task>();
	private long tick = 0;

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable runnable, long delay) {
		return scheduleSyncRepeatingTask(plugin, runnable, delay, 0);
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		Task task = new Task();
		task.plugin = plugin;
		task.runnable = runnable;
		task.due = tick + Math.max(delay, 1);
		task.period = period;
		tasks.add(task);
		// Ids can repeat after cancelling; Bukkit's keep counting up.
		return tasks.size();
	}

	public void cancelTasks(JavaPlugin plugin) {
		for (Task task : new ArrayList<Task>(tasks)) {
			if (task.plugin == plugin) {
				tasks.remove(task);
			}
		}
	}

	/** Runs 'ticks' server ticks. */
	public void advance(long ticks) {
		for (long i = 0; i < ticks; i++) {
			tick++;
			for (Task task : new ArrayList<Task>(tasks)) {
				if (task.due == tick && tasks.contains(task)) {
					if (task.period > 0) {
						task.due += task.period;
					} else {
						tasks.remove(task);
					}
					task.runnable.run();
				}
			}
		}
	}
}
