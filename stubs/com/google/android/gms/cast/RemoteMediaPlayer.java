// Stand-in for com.google.android.gms.cast.RemoteMediaPlayer (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses. It plays
// on the stand-in Cast device (see Cast): once registered for the media namespace on a client that
// joined the receiver application, it keeps the media loaded on it and its player state, which
// load/play/pause/stop change; each status is reported to its listeners and each result to the
// result callback on the client's looper. Without a connected client its commands throw
// IllegalStateException, as the SDK does.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Controls the media player of a receiver application over the media namespace.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    /** Status code of a media command that failed (no media session to act on). */
    private static final int STATUS_FAILED = 2100;

    private static final int LOAD = 0;
    private static final int PLAY = 1;
    private static final int PAUSE = 2;
    private static final int STOP = 3;
    private static final int REQUEST_STATUS = 4;

    private volatile MediaStatus mediaStatus;
    private volatile MediaInfo mediaInfo;
    private OnStatusUpdatedListener statusUpdatedListener;
    private OnMetadataUpdatedListener metadataUpdatedListener;

    /** Told when the player's status changes. */
    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    /** Told when the metadata of the loaded media changes. */
    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    /** The result of a media command. */
    public interface MediaChannelResult extends Result {
    }

    public RemoteMediaPlayer() {
    }

    /** Returns the namespace of the media channel. */
    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        this.statusUpdatedListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        this.metadataUpdatedListener = listener;
    }

    /** Returns the last status received, or null if none was. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** Returns the media the receiver has loaded, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Loads the media on the receiver, starting playback if autoplay. */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media, boolean autoplay) {
        return send(client, LOAD, media, autoplay);
    }

    /** Resumes playback. */
    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return send(client, PLAY, null, false);
    }

    /** Pauses playback. */
    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return send(client, PAUSE, null, false);
    }

    /** Stops playback. */
    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return send(client, STOP, null, false);
    }

    /** Asks the receiver for its status. */
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return send(client, REQUEST_STATUS, null, false);
    }

    /**
     * Messages of the media namespace: the stand-in device hands the player's state to it
     * directly, so no message arrives as text.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /**
     * Sends a command to the receiver: it acts on it at once, if this player's channel is open on
     * the client and the command fits the player's state; then, on the client's looper, the
     * listeners hear the new status and the result is set.
     *
     * @throws IllegalStateException if the client is not connected
     */
    private PendingResult<MediaChannelResult> send(GoogleApiClient apiClient, int command,
            MediaInfo media, boolean autoplay) {
        Cast.CastClient client = Cast.connectedClient(apiClient);
        final boolean done = client.hasChannel(NAMESPACE, this) && apply(command, media, autoplay);
        final boolean mediaChanged = done && command == LOAD;
        final Cast.DeviceResult<MediaChannelResult> result =
                new Cast.DeviceResult<MediaChannelResult>(apiClient) {
                    @Override
                    protected MediaChannelResult createFailedResult(Status status) {
                        return new ChannelResult(status);
                    }
                };
        client.post(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    if (statusUpdatedListener != null) {
                        statusUpdatedListener.onStatusUpdated();
                    }
                    if (mediaChanged && metadataUpdatedListener != null) {
                        metadataUpdatedListener.onMetadataUpdated();
                    }
                }
                result.setResult(new ChannelResult(done ? Status.RESULT_SUCCESS
                        : new Status(STATUS_FAILED, "no media session for this command")));
            }
        });
        return result;
    }

    /**
     * Carries out a command on the player's state; play, pause and stop need media that is loaded
     * and not stopped.
     *
     * @return whether the command was carried out
     */
    private synchronized boolean apply(int command, MediaInfo media, boolean autoplay) {
        boolean session = mediaStatus != null
                && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE;
        switch (command) {
            case LOAD:
                if (media == null) {
                    return false;
                }
                mediaInfo = media;
                mediaStatus = new MediaStatus(autoplay ? MediaStatus.PLAYER_STATE_PLAYING
                        : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
                return true;
            case PLAY:
            case PAUSE:
                if (!session) {
                    return false;
                }
                mediaStatus = new MediaStatus(command == PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                        : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
                return true;
            case STOP:
                if (!session) {
                    return false;
                }
                mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE,
                        MediaStatus.IDLE_REASON_CANCELED);
                return true;
            default:
                return true;
        }
    }

    /** The result of a media command: its status. */
    private static final class ChannelResult implements MediaChannelResult {

        private final Status status;

        ChannelResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
