package com.gallavio.sync;

/**
 * A source whose interrupted sync can go on from where it stopped.
 */
public interface ResumableSource {

    /**
     * True when the source can resume now.
     */
    boolean readyToResume();
}
