/*
 * Wraps an ExecutorService and forwards every call to it unchanged, except shutdown(). That way
 * one pool can be handed to many callers, and each of them can call shutdown() as usual without
 * stopping the others. Only shutdownNow() ends the wrapped pool.
 */
package com.jalnelix.android.lib.executor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A shared pool handed to many callers: shutdown() from one of them is ignored, so the others keep
 * their executor. shutdownNow() still stops the pool, and VExecutorManager then builds a new one.
 */
public class IgnoreShutdownExecutor implements ExecutorService {

    /**
     * The pool that actually runs the tasks. This class holds no state of its own.
     */
    private final ExecutorService executor;

    public IgnoreShutdownExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Deliberately does nothing. The wrapped pool keeps accepting tasks afterwards, and
     * isShutdown() still reports false.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Stops the wrapped pool for every holder of this wrapper, not just for the caller, and
     * returns the tasks that never started.
     */
    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits on the wrapped pool. After only shutdown() has been called here, the pool never
        // terminates, so this waits out the full timeout and returns false.
        return executor.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return executor.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return executor.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return executor.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return executor.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return executor.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
