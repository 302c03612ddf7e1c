/*
 * An Executor that hands every command to a fixed-size thread pool.
 */
package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each command on a fixed pool of background threads. The threads start on first use.
 */
public final class BackgroundExecutor implements Executor {

    public final ExecutorService pool;

    public BackgroundExecutor(int threads) {
        // A count below 1 makes newFixedThreadPool throw; commands beyond the thread count wait in
        // the pool's queue.
        this.pool = Executors.newFixedThreadPool(threads);
    }

    @Override
    public final void execute(Runnable command) {
        pool.execute(command);
    }
}
