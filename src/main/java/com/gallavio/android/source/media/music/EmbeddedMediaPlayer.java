package com.gallavio.android.source.media.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * A player that uses the native Android player
 */
public class EmbeddedMediaPlayer extends AndroidItemPlayer
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    
    /*
     * Whether native player errors are also notified as track completions.
     */
    private static final boolean TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION = false;
    
    private static final String TAG_LOG = EmbeddedMediaPlayer.class.getSimpleName();

    /**
     * Null when nothing is loaded; compared in play() to detect the same track being played again.
     */
    private PlayingItemInfo playingItemInfo;                          // The info on the item being played now
    private MediaPlayer.OnCompletionListener onCompletionListener;    // Listener for track completion
    private MediaPlayer mPlayer;                                      // The media player


    public EmbeddedMediaPlayer(final Controller controller,
            final RefreshablePlugin refreshablePlugin, MediaPlayer.OnCompletionListener onCompletionListener) {
        super(controller, refreshablePlugin, STATUS_IDLE);
        this.onCompletionListener = onCompletionListener;
        this.mPlayer = getNewPlayer();
    }

    /**
     * Play the given Uri.
     * 
     * @param uriString the Uri or path to play
     * @param mimeType the MIME type of the item
     * @param context The Android context for this operation
     * @param actionToTakeIfUnableToPlay An action to take if unable to play.
     *            This is intended to be used as a runnable that can, for
     *            example, be used to warn users about the impossibility of
     *            playing the track. If null no action is taken.
     * @param isLocal having the file source available on the device
     * @param item The item we are going to play        
     * @return true if the item is being played, false otherwise
     */
    @Override
    protected boolean play(final String uriString, final String mimeType,
            final Context context, Runnable actionToTakeIfUnableToPlay,
            boolean isLocal, final Tuple item) {
        
        if (context != null && uriString != null) {
            // Same name, size and etag: resume on the current player instead of loading it again.
            if (playingItemInfo != null && playingItemInfo.isTheSameItem(item)) {
                
                Log.debug(TAG_LOG, "It's still the same track as before");
                
                try {
                    if (!mPlayer.isPlaying()) {

                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Resuming play from position " + mPlayer.getCurrentPosition());
                            Log.info(TAG_LOG, "Position requested: " + getPlayback().getPosition());
                        }
                        
                        // With no seek needed, start is called only when the position is non-zero;
                        // at 0 the player is left untouched and true is still returned.
                        if (mPlayer.getCurrentPosition() == getPlayback().getPosition().getMilliseconds().longValue()) {
                            if (mPlayer.getCurrentPosition() == 0) {
                                Log.debug(TAG_LOG, "Not starting");
                            } else {
                                mPlayer.start();
                                setStatus(STATUS_PLAYING);
                            }
                        } else {
                            // Example: requested 42000 ms with the player at 10000 ms seeks to
                            // 42000, then starts.
                            mPlayer.seekTo(getPlayback().getPosition().getMilliseconds().intValue());
                            mPlayer.start();
                            setStatus(STATUS_PLAYING);
                        }
                    } else {
                        Log.debug(TAG_LOG, "The native player is playing, nothing to do");
                        setStatus(STATUS_PLAYING);
                    }
                    return true;
                } catch (IllegalStateException ise) {
                    Log.error(TAG_LOG, "The native player was broken and it is not ready to play yet", ise);
                    // The player is replaced and execution falls through to load the same track
                    // from scratch, keeping playingItemInfo.
                    resetAndRelease(mPlayer);
                    mPlayer = getNewPlayer();
                }
                
            } else {
                
                // A different track never reuses the old player, so a late prepare from it is
                // ignored by the identity check in onPrepared.
                if (playingItemInfo != null) {
                    Log.debug(TAG_LOG, "Stopping play of the previous track");

                    resetAndRelease(mPlayer);
                    mPlayer = getNewPlayer();
                }

                playingItemInfo = new PlayingItemInfo(item);
            }

            // Encode the file name of local items
            String newUriString = uriString;
            // Only the last path segment is encoded, e.g. "/m/a b.mp3" becomes "/m/a%20b.mp3".
            // With no "/", the whole string is encoded.
            if (isLocal) {
                String fileName = uriString.substring(uriString.lastIndexOf("/") + 1);
                newUriString = uriString.substring(0, uriString.lastIndexOf("/") + 1) + Uri.encode(fileName);
            }
            
            // Create the URI to play
            Uri uri = preparePlay(newUriString, mimeType, context);

            try {
                
                // Pick the track
                Log.debug(TAG_LOG, "Picking the track");
                // Retried once on a fresh player; a second IllegalStateException reaches the outer
                // catch.
                try {
                    mPlayer.setDataSource(context, uri);
                } catch (IllegalStateException ise) {
                    // The media player cannot accept a data source: recreate it
                    Log.error(TAG_LOG, "Cannot set data source, trying to stop and recreate the media player", ise);
                    resetAndRelease(mPlayer);
                    mPlayer = getNewPlayer();
                    mPlayer.setDataSource(context, uri);
                }

                // Start the playback
                Log.debug(TAG_LOG, "Preparing the player");
                setStatus(STATUS_PREPARING);
                // Asynchronous: playback starts in onPrepared, so true here means preparation has
                // begun.
                mPlayer.prepareAsync();

                return true;
            } catch (IOException ioe) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "I/O error while playing file: " + ioe.getMessage());
                }
                this.playingItemInfo = null;
                setStatus(STATUS_BROKEN);
                if (actionToTakeIfUnableToPlay != null) {
                    actionToTakeIfUnableToPlay.run();
                }
                return false;
            } catch (IllegalStateException ise) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Illegal state exception from player " + ise.getMessage());
                }
                this.playingItemInfo = null;
                setStatus(STATUS_BROKEN);
                return false;
            } catch (IllegalArgumentException iae) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Illegal argument exception from player " + iae.toString());
                }
                this.playingItemInfo = null;
                setStatus(STATUS_BROKEN);
                return false;
            }
        } else {
            Log.error(TAG_LOG, "No context, or null urlOrPath, unable to play");
        }

        return false;
    }
    
    /**
     * Reset is attempted only while looping or playing. Release is always attempted, and the
     * listeners are cleared even if release throws.
     */
    private static void resetAndRelease(MediaPlayer mediaPlayer) {
        Log.trace(TAG_LOG, "resetAndRelease");
        try {
            Log.debug(TAG_LOG, "Resetting the native player");
            if (mediaPlayer.isLooping() || mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
            }
        } catch (IllegalStateException ise) {
            /* Ignore and go release */
            Log.error(TAG_LOG, "Unable to reset player", ise);
        }
        try {
            Log.debug(TAG_LOG, "Releasing the native player");
            mediaPlayer.release();
        } catch (IllegalStateException ise) {
            /* Ignore */
            Log.error(TAG_LOG, "Unable to release player", ise);
        } finally {
            Log.debug(TAG_LOG, "Nullifying all listeners of the native player");
            // Removes internal references between the native player and us
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
        }
    }
    
    /**
     * Pause the item currently being played.
     * 
     * @return true if the item was paused, false otherwise
     */
    @Override
    public boolean pause() {
        try {
            if (mPlayer.isPlaying()) {
                Log.debug(TAG_LOG, "Pausing play");
                mPlayer.pause();
                
                // Store the current position in milliseconds
                Integer currentTrack = getPlayback().getPosition().getTrack();

                // An empty playback has no position to move.
                if(getPlayback().size() > 0) {
	                try {
		                getPlayback().moveTo(
	                		getPlayback().new Position(
	                				currentTrack,
	                				Long.valueOf(mPlayer.getCurrentPosition())));
					} catch (IllegalArgumentException e) {
						Log.error(TAG_LOG, "Error while trying to pause the track", e);
					}
                }
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Playback position set to "
                            + getPlayback().getPosition());
                }
                
                setFirst(true);
                
                return true;
            }
            Log.debug(TAG_LOG, "Native media player is already in pause");
            return false;
        } catch (IllegalStateException ise) {
            Log.error(TAG_LOG, "Native media player in dirty status", ise);
            resetAndRelease(mPlayer);
            return false;
        } finally {
            if (getStatus() == STATUS_BROKEN) {
                setStatus(STATUS_BROKEN);
            } else {
                setStatus(STATUS_IDLE);
            }
        }
    }

    /**
     * Stop the player for good, i.e: free all resources. After a call to this
     * method the player object cannot be reused.
     * 
     * @return true if the player was successfully stopped. False instead
     *         indicates the impossibility from the media player to stop.
     */
    public boolean stopForGood() {
        Log.trace(TAG_LOG, "stopForGood");
        // mPlayer is released here and never replaced, so this object is not reused after the
        // call.
        try {
            Log.debug(TAG_LOG, "Stopping player " + mPlayer + " @ " + mPlayer.getCurrentPosition());
            mPlayer.stop();
            resetAndRelease(mPlayer);
            return true;
        } catch (IllegalStateException ise) {
            /* ignore */
            resetAndRelease(mPlayer);
            return false;
        } finally {
            // Cleared even if stop throws, so the next play() treats any item as new.
            this.playingItemInfo = null;
            setStatus(STATUS_IDLE);
        }
    }
    
    /**
     * Handle track completion.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions from a player that has since been replaced are ignored.
        if (mp == mPlayer) {
            Log.debug(TAG_LOG, "Completion of track by native media player");
            // Release the native player once the track is completed
            resetAndRelease(mp);
            if (TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION) {
                onCompletionListener.onCompletion(mp);
            }
        }
        else {
            Log.debug(TAG_LOG, "Completion of track by another instance of the native media player");
        }
    }
    
    /**
     * Sends the track completions of the current player, and of the players made later, to the
     * given listener.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
        mPlayer.setOnCompletionListener(onCompletionListener);
    }

    private MediaPlayer getNewPlayer() {
        
        Log.debug(TAG_LOG, "Recreating player");
        MediaPlayer newPlayer = new MediaPlayer();
        Log.debug(TAG_LOG, "setting completion listener");
        // Prepared and error events come to this object, while completion goes straight to the
        // caller's listener.
        newPlayer.setOnPreparedListener(this);
        newPlayer.setOnCompletionListener(onCompletionListener);
        newPlayer.setOnErrorListener(this);
        
        return newPlayer;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer that the error is handled, so it does not go on to call
        // the completion listener.
        Log.error(TAG_LOG, "Error " + what + ", " + extra + " in native media player, resetting it!");
        setStatus(STATUS_BROKEN);
        resetAndRelease(mp);
        if (TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION) {
            onCompletionListener.onCompletion(mp);
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.trace(TAG_LOG, "onPrepared");
        final boolean deferredPlay = isPlayRequested();
        // If play was withdrawn during preparation, the prepared player is kept but not started.
        if (!deferredPlay) {
            /*
             * Play is no longer requested: ignore the event
             */
            Log.info(TAG_LOG, "Playback was aborted during preparation");
        } else if (mp != mPlayer) {
            Log.debug(TAG_LOG, "Native media player in use has changed");
        } else {
            setStatus(STATUS_PREPARING);
            mPlayer.start();
            setStatus(STATUS_PLAYING);
        }
    }

    /**
     * Replays the song
     */
    @Override
    public void replay() {
        if(mPlayer != null) {
            // Rewinds to the start without changing whether it is playing.
            mPlayer .seekTo(0);
        }
    }

    /**
     * Release the resources allocated for playback
     */
    @Override
    public void release() {
        // Only the playback object is released; the native player is not touched here.
        if (playback != null) {
            playback.release();
        }
    }

    /**
     * A small struct containing info about item being played. It
     * allows to check whether the user has tried to play the same track
     * again or she has tapped a different item.
     */
    private static class PlayingItemInfo {

        public Tuple item;

        public PlayingItemInfo(Tuple item) {
            this.item = item;
        }
        
        /**
         * Determines whether this item has the same data as the one passed as
         * the argument.
         * 
         * @param newItem the item to compare to
         * @return true if the given item is the same item as this one, false in
         *         all other cases
         */
        public boolean isTheSameItem(Tuple newItem) {
            // A null tuple never matches, so playing it always reloads the player.
            if ((item == null) || (newItem == null)) {
                return false;
            }
            if (!haveSameName(item, newItem)) {
                return false;
            }
            if (!haveSameSize(item, newItem)) {
                return false;
            }
            if (!haveSameEtag(item, newItem)) {
                return false;
            }
            return true;
        }

        public boolean haveSameName(Tuple item1, Tuple item2) {
            String name1 = getItemName(item1);
            String name2 = getItemName(item2);
            // Two missing names count as equal, but one missing name does not.
            if (name1 != null && name2 != null) {
                return name1.equals(name2);
            }
            return name1 == null && name2 == null;
        }

        public boolean haveSameEtag(Tuple item1, Tuple item2) {
            if (item1 == null || item2 == null) {
                return false;
            }
            String etag1 = getItemEtag(item1);
            String etag2 = getItemEtag(item2);
            if (etag1 != null && etag2 != null) {
                return etag1.equals(etag2);
            }
            return etag1 == null && etag2 == null;
        }

        public boolean haveSameSize(Tuple item1, Tuple item2) {
            if (item1 == null || item2 == null) {
                return false;
            }
            Long size1 = getItemSize(item1);
            Long size2 = getItemSize(item2);
            if (size1 != null && size2 != null) {
                return size1.equals(size2);
            }
            return size1 == null && size2 == null;
        }

        public String getItemName(Tuple item) {
            int nameColIndex = item.getColIndexOrThrow("name");
            String name = item.getStringFieldOrNullIfUndefined(nameColIndex);
            return name;

        }

        public Long getItemSize(Tuple item) {
            int sizeColIndex = item.getColIndexOrThrow("size");
            Long size = item.getLongFieldOrNullIfUndefined(sizeColIndex);
            return size;
        }

        public String getItemEtag(Tuple item) {
            int etagColIndex = item.getColIndexOrThrow("item_etag");
            String etag = item.getStringFieldOrNullIfUndefined(etagColIndex);
            return etag;
        }
    }
}
