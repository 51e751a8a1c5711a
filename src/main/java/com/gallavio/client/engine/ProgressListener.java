package com.gallavio.client.engine;

/**
 * Is told the progress of an operation.
 */
public interface ProgressListener {

    void notifyProgress(Progress progress);
}
