/*
 * Queues lists of block operations and applies them to a world a bounded number of cells per tick.
 * enqueue drops ops with impossible geometry and appends the rest as one Job to a shared queue.
 * tick works only on the head job: beginNext pulls one op and sets its box and cursor, and advance
 * walks the cursor through the box across as many ticks as needed. When the head job runs out of
 * ops it is removed and its sender gets a summary. Parsed block data is cached by its string;
 * shutdown clears that cache and all pending jobs.
 */
package md.ars.buildmancer.paper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public final class PlanApplier {
    private PlanApplier() {}

    private static final Map<String, BlockData> DATA_CACHE = new HashMap<>();
    private static final ConcurrentLinkedQueue<Job> JOBS = new ConcurrentLinkedQueue<>();
    /**
     * Per-op cell limit used by sane; a 200x100x100 fill is exactly 2,000,000 cells and passes,
     * while a 201x100x100 fill is dropped.
     */
    private static final long MAX_OP_CELLS = 2_000_000L;

    /**
     * x1..z2 are the current op's inclusive box and cx, cy, cz the next cell to visit, which lets
     * one op span many ticks.
     */
    private static final class Job {
        final CommandSender sender;
        final World world;
        final Deque<Dto.Op> ops;
        final String suffix;
        long placed = 0;
        int failed = 0;
        boolean wrote = false;
        Dto.Op cur;
        BlockData curData;
        Material curReplace;
        int x1, y1, z1, x2, y2, z2;
        int cx, cy, cz;

        Job(CommandSender sender, World world, Deque<Dto.Op> ops, String suffix) {
            this.sender = sender; this.world = world; this.ops = ops; this.suffix = suffix;
        }
    }

    public static void shutdown() {
        JOBS.clear();
        DATA_CACHE.clear();
    }

    public static void enqueue(World world, CommandSender sender, List<Dto.Op> ops, String suffix) {
        Deque<Dto.Op> q = new ArrayDeque<>();
        int rejected = 0;
        if (ops != null) {
            for (Dto.Op o : ops) {
                // Ops without a block are skipped without being counted as rejected.
                if (o == null || o.block == null) continue;
                if (!sane(world, o)) { rejected++; continue; }
                q.add(o);
            }
        }
        if (rejected > 0) {
            Bukkit.getLogger().warning("[Buildmancer] dropped " + rejected
                    + " op(s) with impossible geometry");
        }
        // The job is queued even when no op survived; tick then finishes it at once, and the
        // sender is told nothing was placed.
        JOBS.add(new Job(sender, world, q, suffix));
    }

    private static boolean sane(World world, Dto.Op o) {
        int[] a = o.from, b = o.to;
        if ("fill".equals(o.op)) {
            if (a == null || b == null || a.length != 3 || b.length != 3) return false;
        } else {
            if (o.at == null || o.at.length != 3) return false;
            a = b = o.at;
        }
        // The long cast keeps each extent from overflowing int.
        long dx = Math.abs((long) b[0] - a[0]) + 1;
        long dy = Math.abs((long) b[1] - a[1]) + 1;
        long dz = Math.abs((long) b[2] - a[2]) + 1;
        if (dx * dy * dz > MAX_OP_CELLS) return false;
        int minY = Math.min(a[1], b[1]), maxY = Math.max(a[1], b[1]);
        // Only Y is checked against the world, and partial overlap is enough: with a minimum
        // height of -64, a fill from y -100 to -50 passes.
        return maxY >= world.getMinHeight() && minY <= world.getMaxHeight();
    }

    static void tick() {
        Job job = JOBS.peek();
        if (job == null) return;

        int budget = BuildmancerPlugin.blocksPerTick();
        // beginNext returns true even for an op it rejects, leaving cur null, so the continue
        // moves on to the next op without spending budget.
        while (budget > 0 && (job.cur != null || beginNext(job))) {
            if (job.cur == null) continue;
            budget -= advance(job, budget);
        }

        // A job that stops partway through an op stays at the head and resumes on the next tick.
        if (job.cur == null && job.ops.isEmpty()) {
            JOBS.poll();
            finish(job);
        }
    }

    private static boolean beginNext(Job job) {
        Dto.Op o = job.ops.poll();
        if (o == null) return false;

        BlockData data = parse(o.block);
        if (data == null) { job.failed++; return true; }

        if ("fill".equals(o.op) && o.from != null && o.to != null
                && o.from.length == 3 && o.to.length == 3) {
            // Min and max are taken so the walk works whichever corners are given.
            job.x1 = Math.min(o.from[0], o.to[0]); job.x2 = Math.max(o.from[0], o.to[0]);
            job.y1 = Math.min(o.from[1], o.to[1]); job.y2 = Math.max(o.from[1], o.to[1]);
            job.z1 = Math.min(o.from[2], o.to[2]); job.z2 = Math.max(o.from[2], o.to[2]);
        } else if (("set".equals(o.op) || "setblock".equals(o.op)) && o.at != null && o.at.length == 3) {
            job.x1 = job.x2 = o.at[0];
            job.y1 = job.y2 = o.at[1];
            job.z1 = job.z2 = o.at[2];
        } else {
            job.failed++;
            return true;
        }

        if (o.replace != null) {
            BlockData rep = parse(o.replace);
            if (rep == null) { job.failed++; return true; }
            // Only the material is compared, so the block state of existing blocks is ignored.
            job.curReplace = rep.getMaterial();
        } else {
            job.curReplace = null;
        }

        job.curData = data;
        job.cur = o;
        job.cx = job.x1; job.cy = job.y1; job.cz = job.z1;
        return true;
    }

    /** Applies up to {@code budget} cells; returns how many were visited. */
    private static int advance(Job job, int budget) {
        int done = 0;
        while (done < budget && job.cur != null) {
            try {
                Block b = job.world.getBlockAt(job.cx, job.cy, job.cz);
                if (job.curReplace == null || b.getType() == job.curReplace) {
                    // The false argument applies the block without triggering physics updates.
                    b.setBlockData(job.curData, false);
                    job.wrote = true;
                    // Air writes are not counted as placed, but a job that only writes air still
                    // finishes as done.
                    if (job.curData.getMaterial() != Material.AIR) job.placed++;
                }
            } catch (Throwable t) {
                // A cell that throws adds to failed, so the final count mixes failed ops and
                // failed cells.
                job.failed++;
            }
            done++;

            // X changes fastest, then z, then y; a 2x1x2 box visits (x1,z1), (x2,z1), (x1,z2),
            // (x2,z2), and the op ends after its top layer.
            if (++job.cx > job.x2) {
                job.cx = job.x1;
                if (++job.cz > job.z2) {
                    job.cz = job.z1;
                    if (++job.cy > job.y2) {
                        job.cur = null;
                    }
                }
            }
        }
        // Cells skipped by the replace filter are counted too, so they use up budget.
        return done;
    }

    private static BlockData parse(String block) {
        if (block == null) return null;
        BlockData cached = DATA_CACHE.get(block);
        if (cached != null) return cached;
        try {
            BlockData d = Bukkit.createBlockData(block);
            DATA_CACHE.put(block, d);
            return d;
        } catch (Throwable t) {
            // Failures are not cached, so a bad id is parsed again each time it appears.
            return null; /* unknown block id -> counted as a failed op */
        }
    }

    private static void finish(Job job) {
        if (job.placed == 0 && !job.wrote) {
            job.sender.sendMessage(Component.text(
                    "✦ Placed nothing — is the build area loaded?", NamedTextColor.RED));
            return;
        }
        // An empty or null suffix adds nothing; otherwise it follows two spaces.
        String tail = (job.suffix == null || job.suffix.isEmpty()) ? "" : "  " + job.suffix;
        if (job.failed > 0) {
            job.sender.sendMessage(Component.text(
                    "✦ Done — " + job.placed + " blocks placed (" + job.failed
                            + " ops failed)." + tail, NamedTextColor.GREEN));
        } else {
            job.sender.sendMessage(Component.text(
                    "✦ Done — " + job.placed + " blocks placed." + tail, NamedTextColor.GREEN));
        }
    }
}
