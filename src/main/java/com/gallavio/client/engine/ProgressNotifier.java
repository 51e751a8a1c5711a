package com.gallavio.client.engine;

/**
 * An operation that tells its progress to listeners.
 */
public interface ProgressNotifier {

    void addProgressListener(ProgressListener listener);

    void removeProgressListener(ProgressListener listener);
}
