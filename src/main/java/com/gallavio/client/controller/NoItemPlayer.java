package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * This player do not implement anything. It only to be used when an item is removed,
 * either from the local folder or from the server.
 */
public class NoItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = NoItemPlayer.class.getSimpleName();

    public NoItemPlayer(RefreshablePlugin refreshablePlugin, Configuration configuration) {
        // The same -2 status that seek, pause and replay set.
        super(refreshablePlugin, STATUS_IDLE, configuration);
    }

    @Override
    public void seek(Playback.Position position, int direction) {
        // Set the status that for the initial listener to know
        super.seek(position, direction);

        // Set the status to error, so after the seek is done, the screen could
        // transition to the error state.
        setStatus(STATUS_IDLE, direction);
    }

    /**
     * This dummy player cannot play
     */
    @Override
    public boolean play(Screen screen) {
        // Returns true after setting status 0, while pause and replay set -2.
        Log.error(TAG_LOG, "This dummy player cannot play");
        setStatus(STATUS_BROKEN);
        return true;
    }

    /**
     * This dummy player cannot pause
     */
    @Override
    public boolean pause() {
        // Pause always reports false and leaves the player in the same -2 status that seek ends
        // on.
        setStatus(STATUS_IDLE);
        return false;
    }

    /**
     * This dummy player cannot replay
     */
    @Override
    public void replay() {
        setStatus(STATUS_IDLE);
    }

}
