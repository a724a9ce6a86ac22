/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs a task at a fixed rate on a pool of background threads; cancel stops what runs. */
public class ScheduledWorker {

    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    public ScheduledWorker(int threads) {
        executor = Executors.newScheduledThreadPool(threads);
    }

    public synchronized void invokeAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        cancel();
        future = executor.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public synchronized void cancel() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }
}
