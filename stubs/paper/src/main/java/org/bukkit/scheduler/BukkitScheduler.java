/*
 * Stand-in for Paper's scheduler: sync tasks run in tick(), on the thread that acts as the main
 * thread; async tasks run on daemon threads.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
  private static final class Task {
    final JavaPlugin plugin;
    final Runnable run;
    final long period;
    long next;
    boolean cancelled;

    Task(JavaPlugin plugin, Runnable run, long next, long period) {
      this.plugin = plugin; this.run = run; this.next = next; this.period = period;
    }
  }

  private final ExecutorService async = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "async task");
    t.setDaemon(true);
    return t;
  });
  private final List<Task> tasks = new ArrayList<>();
  private long now;

  /**
   * A null or disabled plugin is accepted here, and no task is returned; Paper rejects both and
   * returns a BukkitTask.
   */
  public synchronized void runTask(JavaPlugin plugin, Runnable run) {
    tasks.add(new Task(plugin, run, now + 1, 0));
  }

  /**
   * Here a period of 0 makes a task that runs once, whereas Paper treats a period of 0 as 1 and
   * repeats the task every tick.
   */
  public synchronized void runTaskTimer(JavaPlugin plugin, Runnable run, long delay, long period) {
    tasks.add(new Task(plugin, run, now + Math.max(1, delay), period));
  }

  /**
   * The plugin is dropped, so cancelTasks never reaches these tasks; in Paper, cancelling a
   * plugin's tasks also cancels its async tasks that have not started.
   */
  public void runTaskAsynchronously(JavaPlugin plugin, Runnable run) {
    async.execute(run);
  }

  public synchronized void cancelTasks(JavaPlugin plugin) {
    for (Task t : tasks) {
      if (t.plugin == plugin) t.cancelled = true;
    }
    tasks.removeIf(t -> t.cancelled);
  }

  /** One server tick: runs the sync tasks that are due. */
  public void tick() {
    List<Task> due = new ArrayList<>();
    synchronized (this) {
      now++;
      for (Task t : tasks) {
        if (t.next <= now) {
          due.add(t);
          t.next += t.period;
        }
      }
      tasks.removeIf(t -> t.period == 0 && due.contains(t));
    }
    for (Task t : due) {
      try {
        if (!t.cancelled) t.run.run();
      } catch (RuntimeException e) {
        Bukkit.getLogger().log(Level.WARNING, "A task threw", e);
      }
    }
  }
}
