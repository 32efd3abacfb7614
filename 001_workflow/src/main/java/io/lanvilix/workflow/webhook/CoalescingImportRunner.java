package io.lanvilix.workflow.webhook;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs submitted work one at a time on the executor, coalescing by key: while a run is in progress, later submissions
 * keep at most one waiting run per key (the latest).
 */
public final class CoalescingImportRunner {

    private static final Logger log = LoggerFactory.getLogger(CoalescingImportRunner.class);

    private final Executor executor;

    private final Object lock = new Object();

    /** Waiting runs, at most one per key, in insertion order. */
    private final LinkedHashMap<String, Runnable> waiting = new LinkedHashMap<>();

    /**
     * True from the moment a drain is scheduled until it finds nothing waiting; changed only under
     * the lock, so at most one drain runs at a time.
     */
    private boolean draining;

    /** Runs on the common pool. */
    public CoalescingImportRunner() {
        this(ForkJoinPool.commonPool());
    }

    public CoalescingImportRunner(Executor executor) {
        this.executor = executor;
    }

    /** Queues the work in place of any waiting run for the key, and starts draining unless already draining. */
    public void submit(String key, Runnable work) {
        synchronized (lock) {
            // Replaces any waiting run for the key: the latest submission wins.
            waiting.put(key, work);
            if (draining) return;
            draining = true;
        }
        // If the executor rejects the drain, the flag is cleared so a later submit schedules
        // again; the queued work waits until then.
        try {
            executor.execute(this::drain);
        } catch (RuntimeException e) {
            synchronized (lock) {
                draining = false;
            }
            throw e;
        }
    }

    private void drain() {
        for (;;) {
            Runnable next;
            synchronized (lock) {
                Iterator<Runnable> it = waiting.values().iterator();
                // Clearing the flag under the same lock as the empty check means a racing submit
                // either has its work picked up here or starts a new drain.
                if (!it.hasNext()) {
                    draining = false;
                    return;
                }
                // Oldest key first; replacing a waiting key's work keeps its place in the order.
                next = it.next();
                it.remove();
            }
            try {
                next.run();
            } catch (RuntimeException e) {
                log.error("Background import failed: {}", e.getMessage(), e);
            }
        }
    }
}
