/*
 * Provides two ways to run work: a shared executor that posts tasks to the Android main thread,
 * and a factory for new thread pools. The pool sizes are derived once from the device's processor
 * count. The shared instance's executor is reached through getMainExecutor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncExecutors {
    public static final AsyncExecutors instance;
    public final Executor mainExecutor;
    public static final int corePoolSize;
    public static final int maxPoolSize;
    public static final int processorCount;

    static {
        // The constructor only builds the main-thread executor, so creating the instance before
        // the pool sizes are computed is harmless.
        instance = new AsyncExecutors();
        processorCount = Runtime.getRuntime().availableProcessors();
        // For example, with 4 processors the core size is 5 and the maximum is 9.
        corePoolSize = processorCount + 1;
        maxPoolSize = (processorCount * 2) + 1;
    }

    // Posts every task to the main thread's looper
    public static final class MainThreadExecutor implements Executor {
        @Override
        public final void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }

        public MainThreadExecutor() {
        }
    }

    public AsyncExecutors() {
        this.mainExecutor = new MainThreadExecutor();
    }

    public static ExecutorService createThreadPool() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Core threads also exit after one idle second, so a pool with no work keeps no threads
        // alive.
        pool.allowCoreThreadTimeOut(true);

        return pool;
    }

    public static Executor getMainExecutor() {
        return instance.mainExecutor;
    }
}
