package com.gallavio.client.ui.view;

/**
 * The row of face albums in the search suggestions, whose look follows the state of the face
 * grouping feature.
 */
public interface FaceView {

    /**
     * The state of the face grouping feature as the row shows it.
     */
    enum State {
        /** Nothing to show. */
        HIDDEN,
        /** The user has not accepted face grouping yet. */
        NOT_ACCEPTED,
        /** Face grouping is being turned on. */
        ACTIVATING,
        /** The faces are being found. */
        IMPORT_IN_PROGRESS,
        /** The face albums are shown. */
        SHOW_FACES
    }

    void setState(State state);
}
