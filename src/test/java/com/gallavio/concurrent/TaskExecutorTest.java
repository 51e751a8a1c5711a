/*
 * Drives a TaskExecutor that has a single worker with tasks that write each step into a shared
 * list, then compares the list with the expected order. Step logs runs, restarts and failures, and
 * it counts down its done latch when the executor asks for a reschedule time without an exception.
 * Resumable spins until it is suspended. Tests wait on a task's latch, not on the executor. After
 * that, assertForgotten polls until the executor's task list is empty.
 */
package com.gallavio.concurrent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The task executor: the most urgent queued task runs first, a less urgent resumable task gives
 * way and goes on later, and a task runs again at the time it asks for.
 */
public class TaskExecutorTest {

    /**
     * Written by the executor's thread and read by the test thread, so it is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** A task that records its steps; it may wait for a latch and ask to run again once. */
    private class Step implements Task {
        final String name;
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * When set, run waits on it for up to 5 s, which keeps the only worker busy so later tasks
         * have to queue.
         */
        CountDownLatch hold;
        /**
         * Cleared before the throw, so only the first run fails and the retry succeeds.
         */
        boolean failOnce;

        Step(String name) {
            this.name = name;
        }

        public void run() {
            events.add(name);
            try {
                if (hold != null) {
                    hold.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (failOnce) {
                failOnce = false;
                throw new IllegalStateException("network down");
            }
        }

        public void onTaskScheduled() {
        }

        public void onTaskStarted() {
        }

        public void onTaskRestarted() {
            events.add(name + " restarted");
        }

        public void onTaskCompleted() {
        }

        /**
         * Returning -1 with no exception counts as done here; after a failure the task asks for
         * another run 100 ms later, which the test expects the executor to honour.
         */
        public long getNextSuggestedRescheduleTime(int attempt, Throwable exception) {
            if (exception != null) {
                events.add(name + " failed at attempt " + attempt);
                return System.currentTimeMillis() + 100;
            }
            done.countDown();
            return -1;
        }
    }

    /** A long task that stops when asked to suspend and goes on when resumed. */
    private class Resumable extends Step implements ResumableTask {
        volatile boolean suspended;
        final CountDownLatch running = new CountDownLatch(1);

        Resumable(String name) {
            super(name);
        }

        /**
         * Busy-waits until suspend sets the volatile flag or 5 s pass; the flag is volatile
         * because suspend is called from another thread than the one running this loop.
         */
        public void run() {
            events.add(name);
            running.countDown();
            long end = System.currentTimeMillis() + 5000;
            while (!suspended && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }

        public boolean suspend() {
            suspended = true;
            events.add(name + " suspended");
            return true;
        }

        public void resume() {
            events.add(name + " resumed");
        }
    }

    @Test public void theMostUrgentQueuedTaskRunsFirst() throws Exception {
        // One worker: the blocker holds it, so the other three are queued and then picked by
        // priority.
        TaskExecutor executor = new TaskExecutor(1);
        Step blocker = new Step("blocker");
        blocker.hold = new CountDownLatch(1);
        Step low = new Step("low");
        Step high = new Step("high");
        Step mid = new Step("mid");
        executor.scheduleTaskWithPriority(blocker, 0, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
        executor.scheduleTaskWithPriority(low, 10, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
        executor.scheduleTaskWithPriority(high, 50, TaskType.TYPE_DOWNLOAD);
        executor.scheduleTaskWithPriority(mid, 30, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
        // The blocker is expected to be running right after it is scheduled, while high is still
        // found among the executor's tasks.
        assertTrue(executor.isRunning(blocker));
        assertSame(high, executor.findTask(high));
        // Releasing the blocker lets the queue drain by priority alone (50, then 30, then 10),
        // whatever the task type; low runs last, so its latch covers the whole run.
        blocker.hold.countDown();
        assertTrue(low.done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("blocker", "high", "mid", "low"), events);
        assertForgotten(executor);
    }

    @Test public void aLessUrgentResumableTaskGivesWayAndGoesOn() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        Resumable sync = new Resumable("sync");
        Step share = new Step("share");
        executor.scheduleTaskWithPriority(sync, 10, TaskType.TYPE_REFRESH);
        // Waiting until sync is running makes share arrive in the middle of sync's run.
        assertTrue(sync.running.await(5, TimeUnit.SECONDS));
        // Share at priority 80 outranks sync at 10, so sync is expected to be suspended, share to
        // run, and sync to be restarted and resumed.
        executor.scheduleTaskWithPriority(share, 80, TaskType.TYPE_SHARE);
        assertTrue(sync.done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("sync", "sync suspended", "share", "sync restarted", "sync resumed"), events);
    }

    @Test public void aFailedTaskRunsAgainAtTheTimeItAsks() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        Step upload = new Step("upload");
        upload.failOnce = true;
        // Expected order: the first run throws, failure is reported at attempt 0, the task is
        // restarted, and the second run completes.
        executor.scheduleTaskWithPriority(upload, 40, TaskType.TYPE_UPLOAD);
        assertTrue(upload.done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("upload", "upload failed at attempt 0", "upload restarted", "upload"), events);
        assertForgotten(executor);
    }

    /** A task that is done is forgotten, shortly after it tells so. */
    private static void assertForgotten(TaskExecutor executor) throws InterruptedException {
        // Up to 100 polls of 10 ms, about one second, because the executor forgets a finished task
        // a little after it reports done.
        for (int i = 0; i < 100 && !executor.getTasks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(executor.getTasks().isEmpty());
    }
}
