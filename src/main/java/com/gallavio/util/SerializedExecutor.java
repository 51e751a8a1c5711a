/*
 * Queues tasks and hands them, in order, to the wrapped executor one at a time, starting each only
 * after the previous one returns or throws.
 */
package com.gallavio.util;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one at a time, in order, on another executor.
 */
public class SerializedExecutor implements Executor {

    private final Executor executor;
    protected final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private Runnable active;

    public SerializedExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void execute(final Runnable task) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    // Runs even if the task throws, so a failing task still passes control to the
                    // next.
                    scheduleNext();
                }
            }
        });
        // Starts the chain only when idle; scheduleNext sets active back to null once the queue
        // drains.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
