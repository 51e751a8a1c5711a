package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * For each music source plugin a player is linked to a background service,
 * so that when the user goes back and forth from the sources to the other screen,
 * the current music is not stopped.
 */
public class LinkToBackgroundMediaPlayer extends FilterableItemPlayer implements BusMessageHandler {

    private static final String TAG_LOG = LinkToBackgroundMediaPlayer.class.getSimpleName();

    // The activity used to bind to the background service
    private Activity activity;

    // A flag used to know if the playback must start once the background service is connected
    private boolean playOnConnect = false;

    // A flag used to know if there is a background service bound
    private boolean bound = false;

    // We keep a reference to the background player to control it
    private BackgroundMusicPlayerService backgroundPlayer;
    
    // We also keep a reference to the controller to be able to set up the background player
    private Controller controller;

    // A flag to know if the messages of this player are silenced, in this case the
    // status of the background music player is tracked instead
    private boolean silenced = false;

    /**
     * Connection callbacks arrive after bindService has returned. A play request made before that
     * is held in playOnConnect and acted on here.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.debug(TAG_LOG, "Background service connected");
            BackgroundMusicPlayerService connected = ((BackgroundMusicPlayerService.LocalBinder)service).getBackgroundMusicPlayerService();
            // A service that already reports status 2 is reused without setUp. It gets the query
            // provider and status tracking, and a pending playOnConnect is cleared.
            if(connected.getStatus() == ItemPlayer.STATUS_PLAYING) {
                backgroundPlayer = connected;
                if(queryResultProvider != null) {
                    connected.setQueryResultProvider(queryResultProvider);
                }
                trackBackgroundPlayerStatus();
                playOnConnect = false;
                Log.debug(TAG_LOG, "Just connected to the background service and it is playing");
            } else {
                Log.debug(TAG_LOG, "The background service is not playing and needs to be set up");
                // A null reached during setup ends in the catch below. There the binding is
                // dropped and tracking stopped, so this player falls back to its own status.
                try {
                    connected.setUp(controller, refreshablePlugin, playback);
                    if(queryResultProvider != null) {
                        connected.setQueryResultProvider(queryResultProvider);
                    }
                    // Other threads (a play started while binding) see the service only once it
                    // is set up.
                    backgroundPlayer = connected;
                    // Tracking starts before playMusic, so any status message the service sends
                    // once playback begins already reaches receiveMessage.
                    trackBackgroundPlayerStatus();
                    if(playOnConnect) {
                        backgroundPlayer.playMusic();
                        // The flag is cleared once it has been used, so a later reconnect does not
                        // start playback by itself.
                        playOnConnect = false;
                    }
                } catch (NullPointerException ne) {
                    Log.error(TAG_LOG, "Background player not properly initialized");
                    unbind(activity);
                    untrackBackgroundPlayerStatus();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.error(TAG_LOG, "Unexpected disconnection");
            untrackBackgroundPlayerStatus();
            // The status goes back to -2, the same value the constructor starts with.
            setStatus(STATUS_IDLE);
        }
    };

    public LinkToBackgroundMediaPlayer(Controller player, RefreshablePlugin sourcePlugin) {
        // The player holds status -2 until a background service is connected and reports one.
        super(sourcePlugin, STATUS_IDLE, player.getConfiguration());
        this.controller = player;
        Log.trace(TAG_LOG, "Created LinkToBackgroundMediaPlayer");
    }

    /**
     * Starts the background service and binds to it. When the connection is completed
     * the playback is started if requested.
     */
    private boolean bind(Context context) {
        Log.trace(TAG_LOG, "Binding to background player with playOnConnect="+playOnConnect);

        // The service is started as well as bound. It therefore keeps running after unbindService,
        // so the music survives leaving the screen.
        context.startService(new Intent(context, BackgroundMusicPlayerService.class));

        // bound records only that the bind request was accepted. backgroundPlayer stays null until
        // onServiceConnected runs.
        bound = context.bindService(new Intent(context, BackgroundMusicPlayerService.class), connection,
                                    Context.BIND_IMPORTANT);

        return bound;
    }

    /**
     * Unbinds only after a successful bind. unbindService throws IllegalArgumentException for a
     * connection it does not know, and then the music is paused so it is not left playing
     * unattached.
     */
    private void unbind(Context context) {
        try {
            Log.trace(TAG_LOG, "Unbinding from background player");
            if (bound) {
                context.unbindService(connection);
                bound = false;
            }
        } catch (IllegalArgumentException ise) {
            Log.error(TAG_LOG, "Error while unbinding, stopping the music at least", ise);
            if(backgroundPlayer != null) {
                backgroundPlayer.pauseMusic();
            }
        }
    }

    public boolean attach(Screen screen) {
        Log.trace(TAG_LOG, "attach");

        // getUiScreen must return an Activity here, or the cast fails. It is kept so that unbind
        // can use it later.
        this.activity = (Activity)screen.getUiScreen();
        return bind(this.activity);
    }

    public void quit(OpenItemScreen screen) {
        Log.trace(TAG_LOG, "quit");
        // With a null screen, the binding and the status tracking are both left in place.
        if(screen != null) {
            // Unregister it as status change listener
            playOnConnect = false;
            if(bound || backgroundPlayer != null) {
                // Unbinding does not stop the started service, so the music can go on after quit.
                unbind(activity);
                untrackBackgroundPlayerStatus();
            }
        } else {
            Log.info(TAG_LOG, "No screen specified at quitting");
        }
    }

    @Override
    protected boolean playbackNeededInBackground() {
        return true;
    }

    @Override
    public void setQueryResultProvider(QueryResultProvider queryResultProvider) {
        this.queryResultProvider = queryResultProvider;
        // Before the service connects, the provider is only stored. onServiceConnected hands it
        // over then.
        if(backgroundPlayer != null) {
            backgroundPlayer.setQueryResultProvider(queryResultProvider);
        }
    }

    /**
     * If there is already a background music player the item is assigned to it and it is
     * start from the item provided, otherwise the background service is created and the music
     * is started when the connection is complete.
     * @param screen the current screen
     */
    public boolean play(Screen screen) {
        Log.trace(TAG_LOG, "play");
        boolean started = false;

        if(screen == null) {
            Log.info(TAG_LOG, "Screen has been closed, cancelling start of playback");
        } else if(backgroundPlayer == null) {
            Log.debug(TAG_LOG, "No background player bound, must bind to it");
            // Playback starts later, in onServiceConnected. The return value only says the bind
            // was requested, not that music started.
            playOnConnect = true;
            started = attach(screen);
        } else {
            // Update the playback in the background service
            try {
                Log.debug(TAG_LOG, "Launching playback on bound background player");

                // Pushes the current playback, so the service plays from the item now selected.
                backgroundPlayer.setPlayback(playback);
            } catch (NullPointerException ne) {
                Log.error(TAG_LOG, "Background player not properly initialized, setting it up and trying again");
                // Sets up again with the same playback. playMusic runs below in either case.
                backgroundPlayer.setUp(controller, refreshablePlugin, playback);
            }
            started = backgroundPlayer.playMusic();
        }

        return started;
    }

    public boolean pause() {
        Log.trace(TAG_LOG, "pause");
        boolean ret = false;

        // Without a connected service, nothing is paused and false is returned.
        if(backgroundPlayer != null) {
            backgroundPlayer.unregisterAudioFocusChangeListener();
            ret = backgroundPlayer.pauseMusic();
        }

        return ret;
    }

    public int getStatus() {
        int status;

        // Until the service connects, the locally held status is reported, starting at -2.
        if(backgroundPlayer == null) {
            Log.debug(TAG_LOG, "No background player bound, using fallback status");
            status = super.getStatus();
        } else {
            status = backgroundPlayer.getStatus();
        }

        return status;
    }

    public void seek(Playback.Position offset, int currentPosition) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "seek " + offset);
        }
        
        // Seeks on the service only once it has an embedded player. Otherwise the base seek
        // handles it.
        if(backgroundPlayer != null && backgroundPlayer.getEmbeddedPlayer() != null) {
            backgroundPlayer.seekMusic(offset);
        } else {
            super.seek(offset, currentPosition);
        }
    }

    @Override
    public void prepareToPlay() {
        // silenced is set only after backgroundPlayer is non-null, so this call has a service to
        // use.
        if(silenced) {
            backgroundPlayer.prepareToPlayMusic(controller, refreshablePlugin, playback);
        } else {
            super.prepareToPlay();
        }
    }

    /**
     * Call to start tracking the background player status, and to silence the linked player
     * sending messages concerning the linked player's status.
     */
    public void trackBackgroundPlayerStatus() {
        // Requires a connected backgroundPlayer. The service status is copied first, so this
        // player is in step before its own messages are muted.
        setStatus(backgroundPlayer.getStatus());

        silenced = true;

        // Both message types are needed. Status changes and playback changes from the service are
        // mirrored in receiveMessage.
        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerPlaybackChanged.class, this);
    }

    /**
     * Call to stop tracking the status of the background player, and to let the
     * linked player send again messages concerning its status.
     */
    public void untrackBackgroundPlayerStatus() {
        Bus.getInstance().unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(ItemPlayer.ItemPlayerPlaybackChanged.class, this);

        // Takes one last copy of the service status before this player's own messages are let
        // through again.
        if(backgroundPlayer != null) {
            setStatus(backgroundPlayer.getStatus());
        }

        silenced = false;
    }

    /**
     * While silenced, this player's status messages are dropped, so listeners see one report per
     * change, the service's.
     */
    protected void sendMessage(ItemPlayer.ItemPlayerStatusChangeMessage mess) {
        if (silenced) {
            Log.debug(TAG_LOG, "Silenced message " + mess);
        } else {
            super.sendMessage(mess);
        }
    }

    /**
     * Once the linked player has been silenced, it receives the messages sent from the
     * background player and takes over their status.
     * @param message
     */
    public void receiveMessage(BusMessage message) {
        if(silenced) {
            if(message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                ItemPlayer.ItemPlayerStatusChangeMessage ipscm = (ItemPlayer.ItemPlayerStatusChangeMessage)message;
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Received ItemPlayerStatusChangeMessage, status: " + ipscm.getStatus());
                }

                // The bus carries status messages from every player. Only those for this plugin
                // are taken over.
                if(refreshablePlugin.equals(ipscm.getRefreshablePlugin())) {
                    setStatus(ipscm.getStatus());
                    // Status 0 also hides the service's notification.
                    if(ipscm.getStatus() == STATUS_BROKEN) {
                        backgroundPlayer.hideNotification();
                    }
                }
            } else if(message instanceof ItemPlayer.ItemPlayerPlaybackChanged) {
                ItemPlayer.ItemPlayerPlaybackChanged ippc = (ItemPlayer.ItemPlayerPlaybackChanged)message;
                // Playback changes seen while silenced are passed on to the service only when
                // their current item belongs to this plugin.
                if(refreshablePlugin.equals(ippc.getCurrentPlayback().getCurrentItemLocation().getPlugin())) {
                    backgroundPlayer.setPlayback(ippc.getCurrentPlayback());
                }
            }
        }
    }

    /**
     * No need to run on a separate thread since the background music sends messages signaling
     * the status changes
     * @return always false
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void next() {
        Log.trace(TAG_LOG, "next");
        // Before performing the jump to the next track, the possibility
        // to jump to other tracks is checked. If not, the jump is not
        // performed (stopping the current track is avoided)
        if (!isPlaybackLocked()) {
            super.next();
        }
    }

    @Override
    public void previous() {
        Log.trace(TAG_LOG, "previous");
        // Before performing the jump to the previous track, the possibility
        // to jump to other tracks is checked. If not, the jump is not
        // performed (stopping the current track is avoided)
        if (!isPlaybackLocked()) {
            super.previous();
        }
    }

    @Override
    protected Playback.PlaybackMode getPlaybackMode() {

        // UNDEFINED is returned until there is a service with an embedded player.
        return (backgroundPlayer != null && backgroundPlayer.getEmbeddedPlayer() != null) ?
                backgroundPlayer.getEmbeddedPlayer().getPlayback().getPlaybackMode() :
                Playback.PlaybackMode.UNDEFINED;
    }

    /**
     * Checks to see if it is possible to jump to other tracks according to the current
     * repeat mode and the current shuffle mode
     * @return true if during the current track the possibility to go forward and backward
     * must be disabled
     */
    private boolean isPlaybackLocked() {
        boolean playbackLocked = false;

        // With no service, no embedded player or no playback, next and previous are never blocked.
        if(backgroundPlayer == null || backgroundPlayer.getEmbeddedPlayer() == null || backgroundPlayer.getEmbeddedPlayer().getPlayback() == null) {
            // If there is no player or playback, it can't be blocked
            Log.info(TAG_LOG, "Next/previous called, but no background player linked. Carrying on anyway");
        } else {
            if(isAllToBeSkipped()) {
                Log.info(TAG_LOG, "Next/previous called, but no other tracks can be played. Doing nothing");
                playbackLocked = true;
            }
        }

        return playbackLocked;
    }

    @Override
    public void replay() {
        // Without a connected service, replay does nothing.
        if (backgroundPlayer != null) {
            backgroundPlayer.replay();
        }
    }
}
