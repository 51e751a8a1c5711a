/*
 * Connects the app to a Chromecast receiver and plays items on it through one shared instance.
 * setContext must come first: it supplies the receiver application id, without which most
 * operations do nothing. startMediaDiscovery then registers a router callback. Selecting a route
 * creates the listener and player, stores the device and connects a GoogleApiClient. Once
 * connected, the receiver app is launched, the player channel is registered and any pending auto
 * cast runs. castItem validates the item, waits on a worker thread for the client and loads the
 * media. disconnectCast undoes all of this, and route, client and app failures all lead to it.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.gallavio.android.cast.CastControllerInterface;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All cast state lives in this one instance's fields, which are written by router and client
 * callbacks and by the worker thread that castItem starts.
 */
public class ChromecastController extends Cast implements CastControllerInterface {

    /**
     * Step applied to the receiver volume, which ranges from 0.0 to 1.0, on each volume key press;
     * for example 0.50 becomes 0.53 or 0.47.
     */
    private static final double VOLUME_INCREMENT = 0.03;

    private static final String TAG_LOG = ChromecastController.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ChromecastController instance = null;

    private DisplayManager displayManager;
    private Localization localization;

    private GoogleApiClient mApiClient;
    private CastDevice mSelectedDevice;

    /**
     * Set only after launchApplication succeeds; disconnectCast uses it to choose between leaving
     * the receiver app and simply disconnecting the client.
     */
    private boolean mApplicationStarted = false;
    private com.google.android.gms.cast.Cast.Listener mCastClientListener;

    private RemoteMediaPlayer mRemoteMediaPlayer;
    private Context mContext;
    /**
     * MediaInfo of the last load request; isItemBeingCastedByUs() compares its content id with
     * what the remote player reports.
     */
    private MediaInfo mediaInfo;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Receiver application id from the customization; while it is null or empty,
     * isOperationAllowed is false and discovery and teardown are skipped.
     */
    private String apiId;
    private MediaRouter mMediaRouter;
    private MediaRouter.Callback mMediaRouterCallback;

    private MediaRouteDialog mediaRouteDialog;

    /**
     * Item and plugin of the current cast request; set once castItem's checks pass and cleared by
     * failedCast, so the id-based isItemBeingCastedByUs and getMediaType see only a live request.
     */
    private ItemCastInfo info = null;

    //We only want to show the crouton once
    private boolean haveCroutonBeenShown = false;

    /**
     * Set by setAutoCast; the launch callback reads it, together with refreshablePlugin and tuple,
     * and resets all three after a successful launch.
     */
    private boolean startCastAfterConnected = false;

    /**
     * Name of the selected route, filled in after the receiver app launches; empty until then.
     */
    private String castDeviceName = "";

    private RefreshablePlugin refreshablePlugin;

    private Tuple tuple;

    /**
     * Hands the Cast SDK's MediaStatus constants to the base Cast class through its setters.
     */
    private ChromecastController() {
        setIdleReasonFinished(MediaStatus.IDLE_REASON_FINISHED);
        setPlayerStateBuffering(MediaStatus.PLAYER_STATE_BUFFERING);
        setPlayerStateIdle(MediaStatus.PLAYER_STATE_IDLE);
        setPlayerStatePaused(MediaStatus.PLAYER_STATE_PAUSED);
        setPlayerStatePlaying(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public static ChromecastController getInstance() {
        if (instance == null) {
            instance = new ChromecastController();
        }
        return instance;
    }

    @Override
    public void setContext(Context context) {
        // A null context is ignored, so the previous context and dependencies stay in place; the
        // api id is read here, so nothing is allowed before the first non-null call.
        if (context != null) {
            this.mContext = context;
            apiId = Controller.getInstance().getCustomization().getChromecastCastApiId();
            displayManager = Controller.getInstance().getDisplayManager();
            localization = Controller.getInstance().getLocalization();
        }
    }

    @Override
    public boolean isOperationAllowed() {
        // Requires both a configured receiver id and API level 14 or higher.
        return !StringUtil.isNullOrEmpty(apiId)
                && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public void startMediaDiscovery() {
        if (isOperationAllowed()) {
            // The router and selector are built once and reused when discovery restarts; the
            // selector limits routes to devices able to run the receiver app with apiId.
            if (mMediaRouter == null) {
                mMediaRouter = MediaRouter.getInstance(mContext);
                mMediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent.categoryForCast(apiId))
                        .build();
            }

            // Start media router discovery
            mMediaRouterCallback = new MediaRouterCallback();
            // The new callback is stored in the field, which is the one stopMediaRouterDiscovery
            // later removes; the active scan flag asks the router to probe for devices.
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    @Override
    public void setAutoCast(RefreshablePlugin refreshablePlugin, Tuple tuple) {
        // Only records the request; the cast itself starts from the launch callback in
        // ConnectionCallbacks once the receiver app is running.
        this.startCastAfterConnected = true;
        this.refreshablePlugin = refreshablePlugin;
        this.tuple = tuple;
    }

    @Override
    public void stopMediaRouterDiscovery() {
        if (isOperationAllowed()) {
            // Dropping the context means later messages to a Screen are skipped until setContext
            // supplies a new one.
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mContext = null;
        }
    }

    /**
     * Returns a unique identifier for the chromecast controller
     */
    @Override
    public String id() {
        // Fixed identifier for this cast implementation.
        return "chromecast";
    }

    @Override
    public void castItem(final RefreshablePlugin refreshablePlugin, final Tuple item) {

        // Checks run in order: a selected device, then a finished upload, then plugin support;
        // each failure reports false before info is set.
        if (!isCasting()) {
            reportCastResult(false);
        } else if (!isTupleUploaded(item)) {
            // The user message is shown only when the context is a Screen; otherwise only the
            // false result is reported.
            if (mContext instanceof Screen) {
                displayManager.showMessage((Screen) mContext,
                        localization.getLanguageWithSource("chromecast_cannot_cast_while_uploading",
                                refreshablePlugin.getTag()));
            }
            reportCastResult(false);
        }
        //add check if it is supported by plugin's media type
        else if (!refreshablePlugin.supportsItemCast()) {
            reportCastResult(false);
        } else {
            // info is set before the client checks so that the load callback and monitor report
            // can use it; every failure path below clears it through failedCast.
            info = new ItemCastInfo(item, refreshablePlugin, Controller.getInstance());

            //let's make sure that mApiClient had been set by now.
            if (mApiClient == null) {
                // A null client means no route has been selected since the last disconnect.
                failedCast();
            } else {
                // lets try to cast in a thread so we can wait until a timeout.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final long TIME_OUT = 15000;
                        //add a 15 second wait time for the mApiClient to be initialized before casting
                        long endTime = System.currentTimeMillis() + TIME_OUT;
                        long currentTime = System.currentTimeMillis();

                        //let's make sure that mApiClient had been set by now.
                        if (mApiClient == null) {
                            failedCast();
                        } else {

                            GoogleApiClient apiClient;
                            // The field is copied into a local on each pass because disconnectCast
                            // can null it from another thread; the loop ends when the client is
                            // gone, is no longer connecting, or 15000 ms have passed.
                            while ((apiClient = mApiClient) != null && apiClient.isConnecting()
                                    && currentTime < endTime) {
                                currentTime = System.currentTimeMillis();
                            }
                            // The null check comes before the timeout check; for example, a client
                            // still connecting when 15000 ms have passed leaves currentTime >=
                            // endTime, and the cast fails.
                            if (mApiClient == null) {
                                failedCast();
                            } else if (currentTime >= endTime) {
                                failedCast();
                            } else {

                                // The stream URL also becomes the MediaInfo content id that
                                // isItemBeingCastedByUs() later matches.
                                String streamUrl = info.getItemUrl();
                                if (streamUrl == null || streamUrl.isEmpty()) {
                                    if (mContext instanceof Screen) {
                                        displayManager.showMessage((Screen) mContext,
                                                localization.getLanguageWithSource(
                                                        "chromecast_cannot_cast",
                                                        refreshablePlugin.getTag()));
                                    }

                                    failedCast();
                                }
                                else {
                                    // The title shown on the receiver is read from the item's name
                                    // column.
                                    String filename = item.getStringField(item.getColIndexOrThrow("name"));
                                    Map<String, String> extraData = new HashMap<String, String>();

                                    extraData.put(MediaMetadata.KEY_TITLE, filename);

                                    // Without a content type the load is never attempted and the
                                    // cast fails in the final else branch.
                                    String mediaType = info.getItemContentType();
                                    if (extraData != null && mediaType != null) {
                                        // The item's media type plugin chooses the Chromecast
                                        // metadata type.
                                        int streamMediaType = MediaTypePluginManager
                                                .getMediaTypePluginForItem(item)
                                                .getChromeCastMediaType();

                                        //Initialize a MediaMetadata object and set the meta data
                                        MediaMetadata mediaMetadata =
                                                new MediaMetadata(streamMediaType);

                                        // A thumbnail is attached only when the plugin supports
                                        // previews and a preview URL exists.
                                        String thumbUrl =
                                                MediaTypePluginManager.getMediaTypePluginForItem(
                                                item).supportsThumbnailAndPreview() ?
                                                info.getPreviewURL() : null;
                                        if (thumbUrl != null) {
                                            mediaMetadata.addImage(
                                                    new WebImage(Uri.parse(thumbUrl)));
                                        }

                                        // Copies each extra entry into the metadata as a string;
                                        // at present the map holds only the title.
                                        Iterator<Map.Entry<String, String>> entries =
                                                extraData.entrySet().iterator();
                                        while (entries.hasNext()) {
                                            Map.Entry<String, String> entry = entries.next();
                                            mediaMetadata.putString(entry.getKey(),
                                                    entry.getValue());
                                        }

                                        // Stored in the field before loading so status checks can
                                        // tell whether the receiver is playing this request.
                                        mediaInfo = new MediaInfo.Builder(streamUrl)
                                                .setContentType(mediaType)
                                                .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                                                .setMetadata(mediaMetadata).build();

                                        try {
                                            // The third argument asks the receiver to start
                                            // playback as soon as the media loads; the result
                                            // arrives asynchronously in the callback below.
                                            mRemoteMediaPlayer.load(mApiClient, mediaInfo,
                                                    true)
                                                    .setResultCallback(
                                                            new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                                                @Override
                                                                public void onResult(
                                                                        RemoteMediaPlayer.MediaChannelResult result) {

                                                                    com.google.android.gms.common.api.Status
                                                                            status = result
                                                                            .getStatus();
                                                                    // The crouton appears only on the first successful
                                                                    // load of a session; the flag is reset on
                                                                    // disconnect, on a new launch and by
                                                                    // restartCroutonShown.
                                                                    if (status.isSuccess()) {
                                                                        if (!haveCroutonBeenShown) {
                                                                            showCastCrouton();
                                                                            haveCroutonBeenShown = true;
                                                                        }
                                                                        reportCastResult(true);
                                                                    } else {
                                                                        failedCast();
                                                                    }

                                                                    // On failure failedCast has just cleared info, so
                                                                    // only requests still holding info are reported to
                                                                    // the monitor.
                                                                    if (info != null) {
                                                                        HashMap<String, String> extras = new HashMap<String, String>();

                                                                        extras.put(
                                                                                MonitorReporterUtils.Extra.ITEM.toString(),
                                                                                MediaTypePluginManager.getMediaTypePluginForItem(
                                                                                        info.getCurrentItem()).getMediaType());
                                                                        displayManager.reportToMonitor(
                                                                                localization.getLanguage(
                                                                                        "monitor_tag_cast_cast_item"),
                                                                                extras);
                                                                    }
                                                                }
                                                            });
                                        } catch (Exception e) {
                                            // Any exception thrown while issuing the load is
                                            // logged and handled like a failed result.
                                            Log.error(TAG_LOG, "Error casting: " + e);
                                            failedCast();
                                        }

                                    } else {
                                        failedCast();
                                    }
                                }
                            }
                        }
                    }
                });
                t.start();
            }
        }
    }

    /**
     * Clearing info makes the id-based isItemBeingCastedByUs return false and getMediaType return
     * -1.
     */
    private void failedCast() {
        info = null;
        reportCastResult(false);
    }

    /**
     * Returns true if the content associated with the item is
     * currently being casted by this device
     */
    @Override
    public boolean isItemBeingCastedByUs() {
        // True only when the player's current content id equals that of the last MediaInfo this
        // instance loaded; false when there is no player or either info is missing.
        boolean result = false;
        if (mRemoteMediaPlayer != null) {
            MediaInfo currentInfo = mRemoteMediaPlayer.getMediaInfo();
            if (currentInfo != null && mediaInfo != null &&
                    currentInfo.getContentId().equals(mediaInfo.getContentId())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean isItemBeingCastedByUs(Tuple item, RefreshablePlugin refreshablePlugin) {
        // The tuple key is cast to Long, so the item must use Long keys.
        Long itemId = (Long) item.getKey();
        return isItemBeingCastedByUs(itemId, refreshablePlugin);
    }

    @Override
    public boolean isItemBeingCastedByUs(Long id, RefreshablePlugin refreshablePlugin) {
        // Both the item key and the plugin id must match, so the same key from another plugin does
        // not count as being cast.
        boolean beingCast = info != null &&
                id != null &&
                id.equals(info.getCurrentItem().getKey()) &&
                refreshablePlugin.getId() == info.getRefreshablePlugin().getId();

        return beingCast;
    }

    /**
     * Verify whether the item is already casted and stop it
     */
    @Override
    public void stopCast() {
        // Stop is sent only on a connected client and only for media this instance loaded, so
        // other content on the receiver is left playing.
        if (mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected()) {
            if (isItemBeingCastedByUs()) {
                mRemoteMediaPlayer.stop(mApiClient);
            }
        }
    }

    /** Returns the MediaInfo associated with the current RemoteMediaPlayer.
     *  From the MediaInfo it is possible to retrieve information about what is being casted.
     */
    public MediaInfo getRemoteMediaPlayerInfo() {
        // Returns null when no player has been created since the last disconnect.
        return mRemoteMediaPlayer != null ? mRemoteMediaPlayer.getMediaInfo() : null;
    }

    /**
     * Returns the player state. This can be one of:
     * <ul>
     * <li>com.google.android.gms.cast.MediaStatus.PLAYER_STATE_BUFFERING
     * <li>com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE
     * <li>com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED
     * <li>com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING
     * </ul>
     */
    @Override
    public int getPlayerState() {
        // -1 when there is no player or it has not yet received a status.
        int ret = -1;
        if (getmRemoteMediaPlayer() != null) {
            MediaStatus mediaStatus = getmRemoteMediaPlayer().getMediaStatus();
            if (mediaStatus != null) {
                ret = mediaStatus.getPlayerState();
            }
        }
        return ret;
    }

    /**
     * Returns the Chromecast media type of the item being cast, or -1 if there is none.
     */
    @Override
    public int getMediaType() {
        // Uses the same plugin lookup as castItem, so the value matches the metadata type that was
        // sent.
        return info != null ? MediaTypePluginManager.getMediaTypePluginForItem(info.getCurrentItem()).getChromeCastMediaType() : -1;
    }

    /** Returns the idle reason. This can be one of:
     *  <ul>
     *  <li>com.google.android.gms.cast.MediaStatus.IDLE_REASON_CANCELED</li>
     *  <li>com.google.android.gms.cast.MediaStatus.IDLE_REASON_ERROR</li>
     *  <li>com.google.android.gms.cast.MediaStatus.IDLE_REASON_FINISHED</li>
     *  <li>com.google.android.gms.cast.MediaStatus.IDLE_REASON_INTERRUPTED</li>
     *  </ul>
     *  If the player state is not IDLE then the returned value is MediaStatus.IDLE_REASON_NONE
     */
    @Override
    public int getIdleStatus() {
        // -1 when the player has no status yet.
        MediaStatus mediaStatus = getmRemoteMediaPlayer().getMediaStatus();
        return mediaStatus == null ? -1 : mediaStatus.getIdleReason();
    }

    public RemoteMediaPlayer getmRemoteMediaPlayer() {
        return mRemoteMediaPlayer;
    }

    /**
     *  Implements the volume up cast using the Chromecast API
     */
    @Override
    public void onCastVolumeUp() {
        if (isCasting()) {
            // For example, 0.99 plus 0.03 is clamped to 1.0, and at 1.0 no request is sent.
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            if (currentVolume < 1.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(mApiClient, Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            Log.error(TAG_LOG, "dispatchKeyEvent - volume up");
        }
    }

    /**
     *  Implements the volume down cast using the Chromecast API
     */
    @Override
    public void onCastVolumeDown() {
        if (isCasting()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            // For example, 0.02 minus 0.03 is clamped to 0.0, and at 0.0 no request is sent.
            if (currentVolume > 0.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(mApiClient, Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            Log.error(TAG_LOG, "dispatchKeyEvent - volume down");
        }
    }

    /**
     *  Implements the mute using the Chromecast API
     */
    @Override
    public void onMuteCast() {
        if (isCasting()) {
            com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            // Reads the current mute state and sets its opposite, so repeated calls toggle.
            boolean state = com.google.android.gms.cast.Cast.CastApi.isMute(mApiClient);
            try {
                com.google.android.gms.cast.Cast.CastApi.setMute(mApiClient, !state);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Error muting cast, now it is " + (state ? "mutted" : "unmutted"), e);
            }
        }
    }

    @Override
    public void onPlayCast() {
        // Play, pause and stop all need a selected device, a player and a client; a player call
        // made in an invalid state is logged rather than thrown.
        if (isCasting() && mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                mRemoteMediaPlayer.play(mApiClient);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error playing the video", e);
            }
        }
    }

    @Override
    public void onPauseCast() {
        if (isCasting() && mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                mRemoteMediaPlayer.pause(mApiClient);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error pausing the video", e);
            }
        }
    }

    @Override
    public void onStopCast() {
        if (isCasting() && mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(mApiClient);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error stopping the video", e);
            }
        }
    }

    public MediaRouteSelector getmMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    @Override
    public boolean isCasting() {
        // True as soon as a route is selected, before the client connects or the receiver app
        // launches.
        return (mSelectedDevice != null);
    }

    private void initCastClientListener() {
        // When the receiver app goes away, the whole session is torn down.
        mCastClientListener = new com.google.android.gms.cast.Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int errorCode) {
                // when we remove our device we want to make sure to disconnect from our components
                disconnectCast();
            }
        };
    }

    private void launchReceiver() {
        // The options tie the client to the selected device and to the listener, so
        // onRouteSelected must set both before calling this.
        com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder = com.google.android.gms.cast.Cast.CastOptions
                .builder(mSelectedDevice, mCastClientListener)
                .setVerboseLoggingEnabled(true);
        ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
        ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

        // connect() returns at once; the outcome arrives later in ConnectionCallbacks or
        // ConnectionFailedListener.
        mApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener).build();
        mApiClient.connect();
    }

    private void initRemoteMediaPlayer() {
        // A fresh player is made for each route selection; its status and metadata updates are
        // passed to every registered CastListener, skipping null entries.
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (Cast.CastListener listener : getCastListeners()) {
                    if (listener != null) {
                        listener.onRemoteMediaPlayerStatusUpdated();
                    }
                }
            }
        });

        mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                for (Cast.CastListener listener : getCastListeners()) {
                    if (listener != null) {
                        listener.onRemoteMediaPlayerMetadataUpdated();
                    }
                }
            }
        });
    }

    private void reconnectChannels(Bundle hint) {
        // A hint saying the receiver app is no longer running tears the session down; otherwise
        // the player is registered for its namespace so the receiver's messages reach it.
        if (hint != null && hint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
            disconnectCast();
        } else {
            try {
                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
                        mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
            }  catch (IOException e) {
                Log.error(TAG_LOG, "Exception while creating media channel ", e);
            }   catch (NullPointerException e) {
                Log.error(TAG_LOG,"Something wasn't reinitialized for reconnectChannels");
            }
        }
    }

    @Override
    public void disconnectCast() {
        // When the operation is not allowed, nothing is torn down or reported.
        if(isOperationAllowed()) {

            HashMap<String, String> extras = new HashMap<String, String>();

            extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_cast_connection_disconnect"));
            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_connection"), extras);
            // Stopping first matters because stopCast needs a connected client, which is
            // disconnected just below.
            stopCast();

            if (mApiClient != null) {
                // The app is left and the channel unregistered only if the receiver app launched
                // and the client is still connected. A client whose app never launched is
                // disconnected. The client reference is dropped in every case.
                if (mApplicationStarted) {
                    if (mApiClient.isConnected()) {
                        try {
                            com.google.android.gms.cast.Cast.CastApi.leaveApplication(mApiClient);
                            if (mRemoteMediaPlayer != null) {

                                com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(
                                        mApiClient,
                                        mRemoteMediaPlayer.getNamespace());
                                mRemoteMediaPlayer = null;
                            }
                        } catch (IOException e) {
                            Log.error(TAG_LOG, "Exception while removing application " + e);
                        }

                        // A disconnect is reported only when a launched app was left on a
                        // connected client.
                        reportDisconnect();
                        mApiClient.disconnect();
                    }
                    mApplicationStarted = false;
                } else {
                    mApiClient.disconnect();
                }
                mApiClient = null;
            }
            if (mMediaRouter != null) {
                // MediaRouter calls must run on the main thread, and this method can be reached
                // from other threads, so selecting the default route is posted to the main looper.
                Handler h = new Handler(Looper.getMainLooper());

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());

                    }
                });

            }
            // Clearing the device makes isCasting false, which blocks further casts and playback
            // controls.
            mSelectedDevice = null;
            mCastClientListener = null;
            haveCroutonBeenShown = false;
            hideCastCrouton();
        }
    }

    @Override
    public String getCastName() {
        return castDeviceName;
    }

    @Override
    public void restartCroutonShown() {
        haveCroutonBeenShown = false;
    }

    @Override
    public void togglePlayback() {
        boolean isPlaying = isRemoteMediaPlaying();
        if (isPlaying) {
            onPauseCast();
        } else {
            // For example, a PAUSED player resumes, while an IDLE player with reason FINISHED
            // stays as it is.
            int mState = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
            int mIdleReason = mRemoteMediaPlayer.getMediaStatus().getIdleReason();

            // Resume playback unless the MediaPlayer has reached the end of the media track
            if (mState != MediaStatus.PLAYER_STATE_IDLE
                    || mIdleReason != MediaStatus.IDLE_REASON_FINISHED) {
                onPlayCast();
            }
        }
    }

    @Override
    public boolean isRemoteMediaPlaying() {
        // Buffering counts as playing, so togglePlayback pauses a buffering stream.
        int mState = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
        return (mState == MediaStatus.PLAYER_STATE_BUFFERING
                || mState == MediaStatus.PLAYER_STATE_PLAYING);
    }

    public MediaRouteDialog getMediaRouteDialog() {
        // Each call creates a new factory and replaces the stored one.
        mediaRouteDialog = new MediaRouteDialog();
        return mediaRouteDialog;
    }

    public class MediaRouteDialog extends MediaRouteDialogFactory {
        private ChromecastRouteControllerDialogFragment chromecastRouteControllerDialogFragment;

        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            // Each request for a controller dialog gets a new fragment, which is also kept in the
            // field.
            chromecastRouteControllerDialogFragment = new ChromecastRouteControllerDialogFragment();
            return chromecastRouteControllerDialogFragment;
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Any failure to connect the client leads to a full teardown.
            disconnectCast();
        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {
            try {
                // The false argument joins a receiver app that is already running instead of
                // relaunching it.
                com.google.android.gms.cast.Cast.CastApi.launchApplication(mApiClient, apiId, false)
                        .setResultCallback(
                                new ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(
                                            com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {
                                        Status status = result.getStatus();
                                        if (status.isSuccess()) {
                                            // The device name comes from the route the router
                                            // currently has selected.
                                            castDeviceName = mMediaRouter.getSelectedRoute().getName();
                                            haveCroutonBeenShown = false;
                                            mApplicationStarted = true;

                                            // With a null hint the channel is always registered,
                                            // never torn down.
                                            reconnectChannels(null);

                                            if (mApiClient != null) {
                                                // Requesting status right away fills the player's
                                                // state, which getPlayerState and the other status
                                                // checks rely on.
                                                mRemoteMediaPlayer.requestStatus(mApiClient);
                                            }

                                            // Let's check if auto cast is requested in this case lets cast the video automatically
                                            if (startCastAfterConnected) {
                                                // The auto-cast flag and its saved arguments are
                                                // cleared only after a successful launch; a failed
                                                // launch leaves the request pending.
                                                castItem(refreshablePlugin, tuple);
                                            }
                                            startCastAfterConnected = false;
                                            refreshablePlugin = null;
                                            tuple = null;
                                        }

                                        // The connect event is reported to the monitor whether or
                                        // not the launch succeeded.
                                        HashMap<String, String> extras = new HashMap<String, String>();
                                        extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_cast_connection_connect"));
                                        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_connection"), extras);
                                    }
                                });
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only a disconnected service tears the session down; other suspension causes are
            // ignored.
            switch (cause) {
                case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
                    disconnectCast();
                    break;
            }
        }
    }

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The listener and player must exist before launchReceiver: the cast options use the
            // listener, and the launch callback uses the player.
            initCastClientListener();
            initRemoteMediaPlayer();
            // The CastDevice is read from the route's extras; setting it is what makes isCasting
            // true.
            mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
            // Unselecting the route, including the switch to the default route in disconnectCast,
            // runs the full teardown.
            disconnectCast();
        }
    }

}
