/*
 * Hands out lazily built, shared thread pools for computation, I/O, ordered, one-thread-per-task
 * and main-thread work. Each getter first drops its cached pool if that pool reports shutdown or
 * termination. It then builds a replacement under the manager's lock, using double-checked locking
 * on a volatile field so concurrent callers get the same pool. Each of the four pools is given a
 * VThreadFactory with one shared callback that checks the process thread count before every thread
 * creation. initThreadLimit changes the static limits and clears INSTANCE's cached pools, so the
 * next getter call builds with the new values.
 */
package com.jalnelix.android.lib.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VExecutorManager implements VExecutorSupplier {


    private static final String LOG_TAG = VExecutorManager.class.getSimpleName();

    /**
     * Upper thread bound for the pool built by io(); it is read only when that pool is created.
     */
    private static int NUM_IO_BOUND_THREADS = 100;

    /**
     * Limit on Thread.activeCount() above which the creation callback may call
     * logThreadStateAndUpload.
     */
    private static int MAX_THREAD_COUNT = 300;


    private volatile ExecutorService cmpExecutor;
    private volatile ExecutorService ioExecutor;
    private volatile ExecutorService newThreadExecutor;
    private volatile ExecutorService singleExecutor;
    private volatile Executor mainExecutor;
    private final int cpuNum;
    private AtomicBoolean isTraceThreadCountOverFlow = new AtomicBoolean(false);

    public final static VExecutorManager INSTANCE = new VExecutorManager(Runtime.getRuntime().availableProcessors());

    /**
     * This affects only INSTANCE. Its four pool fields are nulled, not shut down, so tasks already
     * queued keep running on the old pools, and the main executor is left as it is.
     */
    public static void initThreadLimit(int maxThreadCount, int maxIOThreadCount) {
        MAX_THREAD_COUNT = maxThreadCount;
        NUM_IO_BOUND_THREADS = maxIOThreadCount;
        INSTANCE.cmpExecutor = null;
        INSTANCE.ioExecutor = null;
        INSTANCE.newThreadExecutor = null;
        INSTANCE.singleExecutor = null;
    }


    private VThreadFactory.NewThreadCallback newThreadCallback = new VThreadFactory.NewThreadCallback() {
        @Override
        public void beforeCreateNewThread() {
            int count = Thread.activeCount();
            // Trace of the flag while the count stays above the limit: one creation finds it
            // false, reports and sets it. The next finds it true, so it falls to the else branch
            // and clears it, which means a report runs on every second creation. At or below the
            // limit, the else branch just clears it.
            if (count > MAX_THREAD_COUNT && !isTraceThreadCountOverFlow.getAndSet(true)) {
                logThreadStateAndUpload();
            } else {
                isTraceThreadCountOverFlow.compareAndSet(true, false);
            }
        }

        @Override
        public void afterCreateNewThread(Thread thread) {

        }
    };


    public VExecutorManager(int cpuNum) {
        this.cpuNum = cpuNum;
    }

    @Override
    public ExecutorService computation() {

        // A pool that was shut down through the returned object is discarded here, so the null
        // check below builds a replacement; io, single and newThread repeat this pattern.
        if (isExecutorDisabled(cmpExecutor)) {
            synchronized (this) {
                if (isExecutorDisabled(cmpExecutor)) {
                    cmpExecutor = null;
                }
            }
        }

        if (null == cmpExecutor) {
            synchronized (this) {
                if (null == cmpExecutor) {
                    // Fixed at cpuNum + 1 threads over an unbounded deque, so 8 processors give 9
                    // threads. allowCoreThreadTimeOut lets even these end after 60 seconds idle.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuNum + 1,
                            cpuNum + 1,
                            60L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingDeque<Runnable>(),
                            new VThreadFactory(android.os.Process.THREAD_PRIORITY_DEFAULT, "Computation", newThreadCallback));
                    executor.allowCoreThreadTimeOut(true);
                    cmpExecutor = new IgnoreShutdownExecutor(executor);
                }
            }
        }
        return cmpExecutor;
    }

    @Override
    public ExecutorService io() {

        if (isExecutorDisabled(ioExecutor)) {
            synchronized (this) {
                if (isExecutorDisabled(ioExecutor)) {
                    ioExecutor = null;
                }
            }
        }
        if (null == ioExecutor) {
            synchronized (this) {
                if (null == ioExecutor) {
                    // Starts with no core threads and may grow to NUM_IO_BOUND_THREADS.
                    ExecutorService executor = new OverFlowBufferThreadPool(0, NUM_IO_BOUND_THREADS,
                            60L, TimeUnit.SECONDS,
                            new VThreadFactory(android.os.Process.THREAD_PRIORITY_DEFAULT, "IO", newThreadCallback));
                    ioExecutor = new IgnoreShutdownExecutor(executor);
                }
            }
        }
        return ioExecutor;
    }

    @Override
    public ExecutorService single() {
        if (isExecutorDisabled(singleExecutor)) {
            synchronized (this) {
                if (isExecutorDisabled(singleExecutor)) {
                    singleExecutor = null;
                }
            }
        }
        if (null == singleExecutor) {
            synchronized (this) {
                if (null == singleExecutor) {
                    // One thread over an unbounded FIFO queue, so tasks run one at a time in
                    // submission order.
                    ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                            new VThreadFactory(android.os.Process.THREAD_PRIORITY_DEFAULT, "SingleThread", newThreadCallback));
                    singleExecutor = new IgnoreShutdownExecutor(executor);
                }
            }
        }
        return singleExecutor;
    }

    @Override
    public ExecutorService newThread() {
        if (isExecutorDisabled(newThreadExecutor)) {
            synchronized (this) {
                if (isExecutorDisabled(newThreadExecutor)) {
                    newThreadExecutor = null;
                }
            }
        }
        if (null == newThreadExecutor) {
            synchronized (this) {
                if (null == newThreadExecutor) {
                    // A SynchronousQueue holds no tasks, so each submission that finds no idle
                    // thread gets a new one. Zero keep-alive ends idle threads at once.
                    ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
                            new VThreadFactory(android.os.Process.THREAD_PRIORITY_DEFAULT, "NewThread", newThreadCallback));
                    newThreadExecutor = new IgnoreShutdownExecutor(executor);
                }
            }
        }
        return newThreadExecutor;
    }

    @Override
    public Executor main() {

        // There is no shutdown check here, since a plain Executor has no shutdown state; the
        // instance is created once and kept.
        if (null == mainExecutor) {
            synchronized (this) {
                if (null == mainExecutor) {
                    mainExecutor = new MainExecutor();
                }
            }
        }
        return mainExecutor;
    }


    private void logThreadStateAndUpload() {
    }

    private boolean isExecutorDisabled(ExecutorService executorService) {
        // Null counts as not disabled, which leaves creation to each getter's null check.
        return executorService != null && (executorService.isShutdown() || executorService.isTerminated());
    }
}
