package com.gallavio.android.cast;

/**
 * A dialog controlling the media played on a cast route, kept up to date by a
 * {@link CastControllerDialogHelper}.
 */
public interface RouteControllerDialogInterface {

    /**
     * @return the controller of the cast session the dialog shows
     */
    CastControllerInterface getCastController();

    /**
     * Shows the title, subtitle and picture of the media being cast.
     */
    void updateMetadata();

    /**
     * Shows the player state (one of the cast player state constants).
     */
    void updatePlayPauseState(int playState);

    /**
     * @return the drawable shown for media of the given cast media type when it has no picture:
     *         0 for none, -1 for an unknown type
     */
    int getCorrectPlaceholderByType(int type);
}
