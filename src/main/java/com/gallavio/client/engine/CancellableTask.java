package com.gallavio.client.engine;

/**
 * A task that can be stopped while it is queued or running.
 */
public interface CancellableTask {

    /**
     * Asks the task to stop; it stops at its next check.
     */
    void cancel();

    String getId();
}
