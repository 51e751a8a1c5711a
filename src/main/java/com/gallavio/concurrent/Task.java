package com.gallavio.concurrent;

/**
 * A unit of work run by a {@link TaskExecutor}, which tells it of each step of its life.
 */
public interface Task {

    void run();

    /**
     * Called when the task enters the executor's queue.
     */
    void onTaskScheduled();

    /**
     * Called on the task's thread before its first run.
     */
    void onTaskStarted();

    /**
     * Called on the task's thread before it runs again, after being suspended or rescheduled.
     */
    void onTaskRestarted();

    /**
     * Called on the task's thread when a run ends.
     */
    void onTaskCompleted();

    /**
     * Called after each run.
     *
     * @param attempt the number of runs made before this one
     * @param exception the error that ended the run, or null
     * @return the time (System.currentTimeMillis() scale) to run the task again, or -1 if it is
     * done
     */
    long getNextSuggestedRescheduleTime(int attempt, Throwable exception);
}
