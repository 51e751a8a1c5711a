package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * A specific {@code OpenItemScreenController} for dealing with multimedia item:
 * it provides a way to start playing the item (locally or remotely) or to open
 * it, if present on server, before it has been downloaded. 
 */
public abstract class OpenItemWithRemoteVersionScreenController extends OpenItemScreenController {

    private static final String TAG_LOG = OpenItemWithRemoteVersionScreenController.class.getSimpleName();
    
    // Whether the remote playback must start once prepared; guarded by playLock.
    protected Boolean playAfterPrepare = Boolean.FALSE;
    private final Object playLock = new Object();

    public OpenItemWithRemoteVersionScreenController() {
        super();
    }
    
    /**
     * Play the item without download, prepare the player to play ASAP
     */
    protected void playRemotely() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }
        // Preparation runs on the calling thread; only the server refresh and the start of
        // playback run on the background thread.
        synchronized(playLock) {
            // Prepare synchronously
            player.prepareToPlay();
            playAfterPrepare = Boolean.TRUE;
        }
        // The location refresh goes to the server, so it runs off the calling thread, and playback
        // starts only if nothing cleared the flag in the meantime.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Refresh the locations of the current item from the server
                getCurrentItemLocation().refreshLocationsFromServer();
                
                // The flag is cleared whether or not playback started, so the next play or pause
                // begins from a clean state.
                synchronized(playLock) {
                    if (playAfterPrepare) {
                        player.setQueryResultProvider(getMediaQueryResultProvider());
                        player.play(screen);
                    } else {
                        Log.info(TAG_LOG, "Playback was interrupted before starting");
                    }
                    // Reset the guard
                    playAfterPrepare = Boolean.FALSE;
                }
            }
        };
        t.start();
    }

    /**
     * Download and open the item (of this view)
     */
    protected void downloadAndOpen() {
        hidePlayControl();
        saveCurrentItem(true, true);
    }    
    
    //---------- Actions --------------//

    /**
     * Decide how to play the item. This method can be called by the concrete
     * sub-classes.
     * 
     * @return true if the playback (local or remote) can be started.
     */
    public boolean doPlay() {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Playing " + getCurrentItemLocation().getFullItem().toString());
        }

        // Local copies play directly, with no roaming or connection check.
        if (getCurrentItemLocation().getFullItem().isLocal()) {
            boolean rc = player.play(screen);
            player.setQueryResultProvider(getMediaQueryResultProvider());
            return rc;
        }
        if (getCurrentItemLocation().getFullItem().isRemote()) {
            // Roaming is checked before connectivity, so a blocked connection shows the roaming
            // message rather than the no-connection one.
            if (RoamingController.isRoamingBlocking()) {
                // There is a connection, but the roaming rules block it
                String msg = localization.getLanguage("no_roaming_toast");
                displayManager.showMessage(msg);
                return false;
            }
            
            // When no connection is available the helper shows the message itself; attach() is
            // called before returning false.
            if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                // There is no connection, go back!
                attach();
                return false;
            }
        
            // Only audio is streamed; other remote items are downloaded and then opened.
            if (isAudio()) {
                playRemotely();
                return true;
            } 
            downloadAndOpen();
            return true;
        }
        // Reached when the item is neither local nor remote.
        Log.error(TAG_LOG, "Cannot open file " +
                getCurrentItemLocation().getFullItem().getPlayablePath());
        return false;
    }

    /**
     * Called when the user press the Play/Pause button. 
     */
    @Override
    public void onPlay() {
        // A failure is only logged; nothing is shown to the user.
        boolean success = togglePlayOrPause();

        if (!success) {
            Log.error(TAG_LOG, "This item cannot be played");
        }
    }

    /**
     * Pause or resume play
     * @return true if this operation can be performed on the current item
     */
    private boolean togglePlayOrPause() {
        boolean success;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "PLAY or PAUSE");
        }
        // A requested play, possibly still preparing, is paused; clearing the flag under the lock
        // stops a pending remote start from playing.
        if (player.isPlayRequested()) {
            synchronized(playLock) {
                playAfterPrepare = Boolean.FALSE;
                player.pause();
                success = true;
            }
        } else {
            success = doPlay();
        }
        return success;
    }
}
