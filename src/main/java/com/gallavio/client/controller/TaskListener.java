package com.gallavio.client.controller;

/**
 * Is told how a background task goes.
 */
public interface TaskListener {

    /**
     * How a task ended.
     */
    enum Result {
        SUCCESS,
        WAITING,
        CANCELED
    }

    void onTaskStarted();

    void onTaskCompleted(Result result);

    void onTaskFailed();
}
