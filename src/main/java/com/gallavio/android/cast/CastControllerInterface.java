package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.client.controller.Cast;

/**
 * What the Android UI needs of a cast controller, on top of the shared {@link Cast} operations.
 */
public interface CastControllerInterface {

    /**
     * Gives the controller the context it reaches the cast framework with; null is ignored.
     */
    void setContext(Context context);

    /**
     * @return the cast media type of the item being cast, or -1 if none
     */
    int getMediaType();

    /**
     * @return the remote player's state, or -1 if there is no player
     */
    int getPlayerState();

    /**
     * Pauses the remote playback if it plays, else resumes it (unless it has finished).
     */
    void togglePlayback();

    /**
     * @return true while the remote player plays or buffers
     */
    boolean isRemoteMediaPlaying();

    void addCastListener(Cast.CastListener listener);

    void removeCastListener(Cast.CastListener listener);
}
