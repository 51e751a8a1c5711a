package com.gallavio.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.controller.AndroidQueryResultProvider;
import com.gallavio.android.source.media.MediaAudioBecomeNoisyIntentReceiver;
import com.gallavio.android.source.media.music.EmbeddedMediaPlayer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.BackgroundMusicPlayerServiceController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackModeChangeListener;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

/**
 * Bound service that drives one shared EmbeddedMediaPlayer. It pauses playback for phone calls and
 * audio focus loss, and resumes it afterwards. While music plays it keeps itself in the foreground
 * with an ongoing notification.
 */
public class BackgroundMusicPlayerService extends Service implements MediaPlayer.OnCompletionListener, PlaybackModeChangeListener {

    /**
     * Background service binder to be returned to clients
     */
    public class LocalBinder extends Binder {

        /**
         * Hands back the service object itself, so clients in the same process call its methods
         * directly.
         */
        public BackgroundMusicPlayerService getBackgroundMusicPlayerService() {
            return BackgroundMusicPlayerService.this;
        }
    }

    private static final String TAG_LOG = BackgroundMusicPlayerService.class.getSimpleName();
    private final LocalBinder binder = new LocalBinder();

    /**
     * Static, so every instance of the service shares it. It stays null until setUp runs, which is
     * why most methods check it first.
     */
    private static EmbeddedMediaPlayer embeddedPlayer;
    private static final int NOTIFICATION_ID = 6987552;

    /**
     * Guards stopPending. stop() sets the flag and onDestroy reads and clears it under the same
     * lock.
     */
    private final static Object stopLock = new Object();
    /**
     * The player is released for good only when a destroy was requested through stop(). Any other
     * destroy leaves the static player for the next instance.
     */
    private static boolean stopPending = false;

    private AudioManager audioManager;
    private MediaAudioBecomeNoisyIntentReceiver audioBecomingNoisyReceiver;

    private QueryResultProvider provider;

    private PhoneStateListener phoneStateListener;
    /**
     * Call-state memory used to decide whether to resume when a call ends.
     */
    private int previousState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set when playback is paused by a call or a transient focus loss. Read when the call returns
     * to idle or focus is regained.
     */
    private boolean wasPlaying = false;
    /**
     * Headset state seen at the last call-state change. On return to idle it is compared with the
     * current state.
     */
    private boolean lastStateOfHeadset = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.trace(TAG_LOG, "onCreate");

        audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		audioBecomingNoisyReceiver = new MediaAudioBecomeNoisyIntentReceiver();
		registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The same receiver is registered for two filters. The single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        registerCallHandler();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.trace(TAG_LOG, "onDestroy");

		unregisterReceiver(audioBecomingNoisyReceiver);
        unregisterCallHandler();
        unregisterAudioFocusChangeListener();
		
		// Checking the flag under the lock means a stop() that set it before stopService is always
		// seen here.
		synchronized(stopLock) {
			if(stopPending) {
				if(embeddedPlayer != null) {
					embeddedPlayer.stopForGood();
					embeddedPlayer = null;
				}
				stopForeground(true);
                hideNotification();
				stopPending = false;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.trace(TAG_LOG, "onBind");
		return binder;
	}

    private void registerCallHandler() {

        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "onCallStateChanged: ");
                }

                switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "isIdle");
                    }

                    // if previous state was off hook and the music was set to be played
                    // we have to play the music again
                    if (previousState == TelephonyManager.CALL_STATE_OFFHOOK && lastStateOfHeadset
                            == audioBecomingNoisyReceiver.isHeadsetConnected() && wasPlaying) {
                        playMusic();
                    }

                    // case when the user hangs up w/o having established a call
                    if (previousState == TelephonyManager.CALL_STATE_RINGING && wasPlaying) {
                        playMusic();
                    }

                    // Recorded on every transition so the next change can compare against it.
                    lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                    previousState = state;
                break;

                case TelephonyManager.CALL_STATE_RINGING:

                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "isRinging");
                    }

                    // Only status 2 pauses the music and arms a later resume. Any other status
                    // clears wasPlaying, so ending a call never starts music that was not running.
                    if (getStatus() == ItemPlayer.STATUS_PLAYING) {
                        // if the music was playing, then pause it,
                        // but set the future resume action to true
                        pauseMusic();
                        wasPlaying = true;
                    } else {
                        wasPlaying = false;
                    }

                    lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                    previousState = state;
                break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "isOffhook");
                    }

                    if (getStatus() == ItemPlayer.STATUS_PLAYING) {
                        // if the music was playing, then pause it
                        pauseMusic();
                        wasPlaying = true;
                    } else if (previousState != TelephonyManager.CALL_STATE_RINGING) {
                        wasPlaying = false;
                    }

                    lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                    previousState = state;

                break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony service no call handling is registered.
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterCallHandler() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Audio focus change: " + focusChange);
            }

            // transient loss where ducking is allowed - we pause anyway
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                wasPlaying = getStatus() == ItemPlayer.STATUS_PLAYING;
                pauseMusic();
            } else {

            // audio focus is lost because of incoming call or
            // someone else has made a request for audio focus
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                wasPlaying = getStatus() == ItemPlayer.STATUS_PLAYING;
                pauseMusic();
            } else

            // we leave audio focus in case of total focus loss
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Once focus is abandoned, no GAIN callback follows for this request. Playback
                // restarts only through playMusic, which requests focus again.
                audioManager.abandonAudioFocus(focusChangeListener);
                pauseMusic();
            } else

            // we recover control of the audio trough this branch
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (wasPlaying) {
                    playMusic();
                    // Cleared after resuming, so a repeated gain does not restart playback.
                    wasPlaying = false;
                }
            } }
        }
    };

    /**
     * Abandon the audio focus control.
     */
    public void unregisterAudioFocusChangeListener() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Abandon audio focus");
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

	/**
	 * Has no effect before setUp has created the player. playback.size() is read only when trace
	 * logging is on.
	 */
	public void setPlayback(Playback playback) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Setting playback with " + playback.size() + " tracks");
        }
        if (embeddedPlayer != null) {
            embeddedPlayer.setPlayback(playback);
        }
	}

    public void setQueryResultProvider(QueryResultProvider queryResultProvider ) {
        this.provider = queryResultProvider;
    }
	
	/**
	 * Creates the shared player only on the first call. Later calls keep the existing player, with
	 * the controller and plugin it was built with, hand its track completions to this instance and
	 * replace the playback.
	 */
	public void setUp(Controller controller, RefreshablePlugin refreshablePlugin, Playback playback) {

		Log.trace(TAG_LOG, "setUp");

		if(embeddedPlayer == null) {
			embeddedPlayer = new EmbeddedMediaPlayer(controller, refreshablePlugin, this);
		} else {
			embeddedPlayer.setOnCompletionListener(this);
		}
		
		setPlayback(playback);
	}
	
	/**
	 * Requires setUp to create the player, because prepareToPlay is called on it unconditionally.
	 */
	public void prepareToPlayMusic(Controller controller, RefreshablePlugin refreshablePlugin, Playback playback) {

		Log.trace(TAG_LOG, "prepareToPlayMusic");

		setUp(controller, refreshablePlugin, playback);
		embeddedPlayer.prepareToPlay();
	}

    /**
     * Start the Music service player - only if the audio focus can be requested
     * @return true in case of music playing, false in case of there are no tracks or music cannot play
     */
    public boolean playMusic() {

		Log.trace(TAG_LOG, "playMusic");
		final Context context = getApplicationContext();

        boolean started = false;
        // request the audio focus before starting the service
        int result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Audiofocus granted, start playback");
            }

            // Without a current item there is nothing to play, and started stays false.
            if ((embeddedPlayer == null) || (embeddedPlayer.getCurrentItem() == null) || (embeddedPlayer.getCurrentItem() == ItemLocation.NO_ITEM_LOCATION)) {
                Log.error(TAG_LOG, "No current item location within embedded player's playback");
            } else {

                final Controller controller = AppInitializer.i(context).getController();

                // if the monitor is enable and the user authorize it to send information, then send an event
                if(controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                    reportToMonitor(controller);
                }

                boolean isTrackPlaybackQuestionNeeded = isTrackPlaybackQuestionNeeded();
                if(isTrackPlaybackQuestionNeeded) {
                    // Prepare to play and then pause music playback without storing such
                    // pause in the playback, then wait for the user's answer
                    embeddedPlayer.prepareToPlay();
                    pauseMusic();
                    // The PENDING mode, with this service as its listener, holds playback until
                    // onPlaybackModeChange receives the user's answer.
                    embeddedPlayer.getPlayback().setPlaybackMode(Playback.PlaybackMode.PENDING);
                    embeddedPlayer.getPlayback().setOnPlaybackModeChangeListener(this);
                    // The question screen is used when the app is visible. Otherwise a
                    // notification with the warning icon stands in for it.
                    if(controller != null && embeddedPlayer.getDisplayManager().isInForeground()) {
                       embeddedPlayer.getDisplayManager().showScreen(
                                Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID,
                                controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID));
                    } else {
                        showNotification(true);
                    }
                } else {

                    final Runnable actionToTakeIfUnableToPlay = new Runnable() {

                        @Override
                        public void run() {
                            // in case we are unable to play we should not do anything
                        }
                    };

                    // the item has been already set to the embedded player but we need to know
                    // if it is playable or not from a network status point of view
                    if(isItemPlayable()) {
                        showNotification();
                    } else {
                        hideNotification();
                    }

                    if (embeddedPlayer.getCurrentItem().getFullItem().isRemoteOnly()) {
                        // if the item to be played is remote, its locations are refreshed
                        // from the server before playing it
                        Log.trace(TAG_LOG, "current item is remote, need to refresh locations from server");
                        // Refreshing locations talks to the server, so it runs off the calling
                        // thread. true is returned once the thread starts, before the play outcome
                        // is known.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                embeddedPlayer.getCurrentItem().refreshLocationsFromServer();
                                embeddedPlayer.play(context, actionToTakeIfUnableToPlay);
                            }
                        };
                        t.start();
                        started = true;
                    } else {
                        // if the item is a local one we can directly try to play it
                        started = embeddedPlayer.play(context, actionToTakeIfUnableToPlay);
                    }
                }
            }
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Audiofocus not granted, deny playback");
            }
        }
        return started;
	}

    /**
     * Sends a play event to the monitor framework
     */
    private void reportToMonitor(Controller controller) {
        // Every exception is caught here, so a monitor failure never stops playback from starting.
        try {
            String actionTag = Controller.getInstance().getLocalization().getLanguage("monitor_tag_generic_actions_play");
            ItemLocation itemLocation = embeddedPlayer.getCurrentItem();
            if (itemLocation != null) {
                Tuple currentItem = itemLocation.getTuple();
                if (currentItem != null) {
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put(MonitorReporterUtils.Extra.ITEM.toString(), "music");
                    parameters.put(MonitorReporterUtils.Extra.CLOUD.toString(),
                            MonitorReporterUtils.getItemCloud(currentItem));
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Monitor enabled: " + actionTag + ", parameters: " + parameters.toString());
                    }
                    Controller.getInstance().getMonitor().sendEvent(actionTag, parameters);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "error trying to report to monitor", e);
        }
    }

    /*
     * Simple method that based on the embedded player status and on the user preferences
     * says if a track playback question should be asked or not
     */
    private boolean isTrackPlaybackQuestionNeeded() {
        return BackgroundMusicPlayerServiceController.isTrackPlaybackQuestionNeeded(embeddedPlayer.getPlayback(),
                                                                                    embeddedPlayer.getCurrentItem());
    }
    
    public void showNotification() {
        showNotification(false);
    }

    public void showNotification(boolean isTrackPlaybackQuestionNeeded) {

         if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Show the notification");
        }

        // Notification
        Long id = embeddedPlayer.getCurrentItem().getId();
        SourcePlugin sourcePlugin = (SourcePlugin)embeddedPlayer.getCurrentItem().getPlugin();
        Tuple t = MediaMetadataUtils.retrieveItemTuple(id, sourcePlugin.getMetadataTable());
        if(t != null) {
            Notification notification = getNotification(id, sourcePlugin, t, isTrackPlaybackQuestionNeeded);
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Builds the notification that opens the single track screen for the current item. The small
     * icon turns into a warning while the playback question is pending.
     */
    protected Notification getNotification(Long id, RefreshablePlugin sourcePlugin, Tuple t, boolean trackPlaybackQuestionNeeded) {

        // Set up an intent so that tapping the notifications returns to this app:
        TaskStackBuilder stackBuilder = TaskStackBuilder.from(getApplicationContext());

        Intent mainScreenIntent = new Intent(getApplicationContext(), AndroidMainScreen.class);
        Intent openTrackIntent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);

        // In pre-honeycomb we use the main screen and pass it the id of the item
        // that is currently playing, so that it jumps to the single track screen.
        //
        // In post-honeycomb we use a fake back stack to include the main screen with the AndroidOpenTrackScreen that
        // we directly jump to
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
            Log.info(TAG_LOG, "found pre-honeycomb os, notification will use main screen to jump to single track screen");
            mainScreenIntent.putExtra("id", id);
            mainScreenIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", sourcePlugin.getId());
            // when building we need to include the correct flag so that when the
            // activity obtained from the notification is unique it returns to the main screen
            mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(mainScreenIntent);
        } else {
            Log.info(TAG_LOG, "found honeycomb os or later, notification will build fake backstack to include main screen and single track screen");
            // in case of post honeycomb we will include a single track screen intent on top of the main screen
            openTrackIntent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
            openTrackIntent.putExtra("id", id);
            openTrackIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", sourcePlugin.getId());
            if (provider != null) {
                // The provider is repositioned at this item and the repositioned one replaces the
                // field. The cast requires an AndroidQueryResultProvider instance.
                provider = provider.atItemId(id);
                AndroidQueryResultProvider androidProvider = (AndroidQueryResultProvider) provider;
                openTrackIntent.putExtra("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", androidProvider);
            }
            // when building we need to include the correct flag so that when the
            // activity obtained from the notification is unique it returns to the main screen
            openTrackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(mainScreenIntent);
            stackBuilder.addNextIntent(openTrackIntent);
        }

        final String songTitle = getSongTitle(t);
        final String trackDetails = getTrackDetails(t);

        final AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        final Bitmap bitmap = mediaUtils.getAudioCover(embeddedPlayer.getCurrentItem().getFullItem().getLocalPath());

        final int smallIconId;
        if(trackPlaybackQuestionNeeded) {
            smallIconId = R.drawable.notification_warning;
        } else {
            smallIconId = R.drawable.opentrack_notification;
        }
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so an
        // old item's id extras are not reused.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        buildNotificationWithNotificationBuilder(songTitle, trackDetails, smallIconId, bitmap, resultPendingIntent);

        // now we create a plain intent without any support for the back navigation stack
        // and we add no parents
        resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openTrackIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = buildNotificationWithNotificationBuilder(songTitle, trackDetails, smallIconId, bitmap, resultPendingIntent);

        return notification;
    }

    /**
     * Falls back to the track details as the title when there is no song title. The notification
     * is ongoing, and tapping it fires the given intent.
     */
    protected Notification buildNotificationWithNotificationBuilder(String songTitle,
            String trackDetails, int smallIconId, Bitmap bitmap, PendingIntent intent) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(smallIconId);

        if (songTitle != null) {
            mBuilder.setContentTitle(songTitle).setContentText(trackDetails);
        } else {
            mBuilder.setContentTitle(trackDetails);
        }

        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }

        // the notification will not be canceled by the user swiping it off
        mBuilder.setOngoing(true);

        mBuilder.setContentIntent(intent);

        // the ticker shows the title of the started audio item
        mBuilder.setTicker(songTitle);

        return mBuilder.build();
    }

    /**
     * Uses trackTitle, and falls back to the file name without its extension when that is null or
     * empty. Both columns must exist in the tuple, or the lookup throws.
     */
    protected String getSongTitle(Tuple t) {
        int colIndex = t.getColIndexOrThrow("trackTitle");
        String songTitle = t.getStringFieldOrNullIfUndefined(colIndex);
        if(StringUtil.isNullOrEmpty(songTitle)) {
            colIndex = t.getColIndexOrThrow("name");
            String recordingName = t.getStringFieldOrNullIfUndefined(colIndex);
            songTitle = StringUtil.removeExtensionFromFilename(recordingName);
        }
        return songTitle;
    }

    /**
     * Artist "A" with album "B" gives "A (B)". An empty artist with album "B" gives "(B)". An
     * empty artist and album give "".
     */
    private String getTrackDetails(Tuple t) {
        int colIndex = t.getColIndexOrThrow("trackArtist");
        String artist = t.getStringFieldOrNullIfUndefined(colIndex);
        if(artist == null) {
            artist="";
        }
        colIndex = t.getColIndexOrThrow("trackAlbum");
        String album = t.getStringFieldOrNullIfUndefined(colIndex);
        if(album == null) {
            album="";
        }
        if(album.trim().length() > 0) {
            album = "(" + album + ")";
        }
        return artist.trim().length() > 0 ? artist.trim() + " " + album.trim() : album.trim();
    }
    
    /**
     * stopForeground(true) removes the notification and leaves the foreground, but the service
     * keeps running.
     */
    public void hideNotification() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Hide the notification");
        }
        stopForeground(true);
    }
    
	/*
	 * Hides the notification and pauses the embedded player, if any.
	 */
	public boolean pauseMusic() {
		Log.trace(TAG_LOG, "pauseMusic");
        hideNotification();
		// Returns false when no player exists yet.
		return embeddedPlayer != null? embeddedPlayer.pause() : false;
	}

    /**
     * A local item is always playable. A remote-only item is playable only while the network is
     * connected. Requires a current item whenever the player exists.
     */
    public boolean isItemPlayable() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Checking if the item is avaiable to play."
                    + "The critical aspect is the working network for remote items playback");
        }
        boolean playable = false;
        if(embeddedPlayer != null) {
            if(embeddedPlayer.getCurrentItem().getFullItem().isRemoteOnly()) {
                NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
                if(networkStatus.isConnected()) {
                    playable = true;
                    if(Log.isLoggable(Log.TRACE)) {
                         Log.debug(TAG_LOG, "Playable from remote");
                    }
                } else {
                  if(Log.isLoggable(Log.TRACE)) {
                         Log.debug(TAG_LOG, "Not playable from remote");
                    }
                }
            } else {
                playable = true;
                if(Log.isLoggable(Log.TRACE)) {
                         Log.debug(TAG_LOG, "Playable from local");
                }
            }
        } else {
            if(Log.isLoggable(Log.TRACE)) {
                         Log.debug(TAG_LOG, "Not Playable at all");
            }
        }
        return playable;
    }

    /**
     * Returns -2 when no player exists, and the player's own status otherwise.
     */
    public int getStatus() {
		return (embeddedPlayer == null)
			? -2
			: embeddedPlayer.getStatus();
	}

	/*
	 * Automatically triggered service internal method when an item from the
	 * listing is reproduced to completion
	 */
	@Override
	public void onCompletion(MediaPlayer mPlayer) {
		Log.trace(TAG_LOG, "onCompletion");

		// Automatically get the next item from the playlist
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Embedded player status before moving to"
					+ " next track = " + embeddedPlayer.getStatus());
		}

		embeddedPlayer.next();

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Embedded player status after moving to"
					+ " next track = " + embeddedPlayer.getStatus());
		}

		playMusic();
	}

    /**
     * A null position skips the seek and pauses. Playback resumes only when the player reports
     * that play was requested.
     */
    public void seekMusic(final Playback.Position position) {
        if (embeddedPlayer != null) {
            if (position != null) {
                embeddedPlayer.seek(position, 0);
            }
            if (position != null && embeddedPlayer.isPlayRequested()) {
                playMusic();
            } else {
                pauseMusic();
            }
        }
    }

	@Override
	public boolean onUnbind(Intent intent) {
		Log.trace(TAG_LOG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onPlaybackModeChange(Playback playback) {
		Log.trace(TAG_LOG, "onPlaybackModeChange start");

        if (playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_AND_REMOTE  || playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY) {
            Log.trace(TAG_LOG, "onPlaybackModeChange changed with a valid answer, stopping listening to it");
            embeddedPlayer.getPlayback().setOnPlaybackModeChangeListener(null);

            if(!embeddedPlayer.isAllToBeSkipped()) {
                Log.trace(TAG_LOG, "onPlaybackModeChange we have something in the playback that we can play");
                // Moves past a current item that the chosen mode excludes before starting
                // playback.
                if(embeddedPlayer.isToBeSkipped(embeddedPlayer.getCurrentItem())) {
                    Log.trace(TAG_LOG, "onPlaybackModeChange we need to skip current item, calling next");
                    embeddedPlayer.next();
                }
                Log.trace(TAG_LOG, "onPlaybackModeChange playing music");
                playMusic();
            }
		} else if(playback.getPlaybackMode() == Playback.PlaybackMode.UNDEFINED) {
            // an undefined playback mode pauses the playback
			pauseMusic();
		}
	}

    public ItemPlayer getEmbeddedPlayer() {
        return embeddedPlayer;
    }

    public void replay() {
        if (embeddedPlayer != null) {
            embeddedPlayer.replay();
        }
    }

    /**
     * The flag is set under the lock before stopService, so onDestroy knows this destroy should
     * release the player.
     */
    public static void stop(Context context) {
        Log.trace(TAG_LOG, "stop");
        synchronized(stopLock) {
            stopPending = true;
            context.stopService(new Intent(context, BackgroundMusicPlayerService.class));
        }
    }

}
