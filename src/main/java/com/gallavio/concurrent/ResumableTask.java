package com.gallavio.concurrent;

/**
 * A task that can give way to more urgent ones while running, and go on later.
 */
public interface ResumableTask extends Task {

    /**
     * Asks the running task to stop so that it can be resumed later.
     *
     * @return true if the task stops (its run returns soon); false if it goes on
     */
    boolean suspend();

    /**
     * Runs the task again after it was suspended.
     */
    void resume();
}
