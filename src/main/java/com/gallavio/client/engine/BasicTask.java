package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;

/**
 * Base of the tasks run by the task executors. The life-cycle hooks do nothing and the task is
 * never rescheduled, unless a subclass says otherwise.
 */
public abstract class BasicTask implements Task {

    /**
     * Does the work of the task; run by the executor.
     */
    public abstract void run();

    /**
     * Tasks with the same id are the same task (the executor does not queue it twice).
     */
    public abstract String getId();

    /**
     * The task has been put in the executor's queue.
     */
    public void onTaskScheduled() {
    }

    /**
     * The task starts running.
     */
    public void onTaskStarted() {
    }

    /**
     * The task, already suspended or rescheduled, runs again.
     */
    public void onTaskRestarted() {
    }

    /**
     * A run of the task ended (getNextSuggestedRescheduleTime then tells whether it runs again).
     */
    public void onTaskCompleted() {
    }

    /**
     * Called after each run.
     *
     * @param attempt how many times the task was already rescheduled
     * @param throwable what the last run threw, or null
     * @return the time (as System.currentTimeMillis()) at which to run the task again, or -1 not
     *         to run it again
     */
    public long getNextSuggestedRescheduleTime(int attempt, Throwable throwable) {
        return -1;
    }

    /**
     * How a rescheduled task waits: for a time, or for the network to allow it.
     */
    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
        return isTaskGoingToExecute() ? RescheduleStrategyProvider.Strategy.TIME_RESCHEDULE_STRATEGY
                : RescheduleStrategyProvider.Strategy.BANDWIDTH_RESCHEDULE_STRATEGY;
    }

    /**
     * False when the current network (e.g. the bandwidth saver settings) keeps the task from
     * running.
     */
    public boolean isTaskGoingToExecute() {
        return true;
    }

    /**
     * Tasks with the same id are equal: the executors find a task already scheduled by it. The
     * hash code stays the object's own, since some tasks make their id from it (toString()) and
     * the executors keep tasks in lists.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BasicTask && getId() != null && getId().equals(((BasicTask) o).getId());
    }
}
