// Stand-in for com.google.android.gms.cast.RemoteMediaPlayer (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses. No Cast
// session ever exists here (see Cast), so no status or media is ever received, and the player's
// commands throw IllegalStateException as the SDK does for a client that is not connected.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Controls the media player of a receiver application over the media namespace.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private MediaStatus mediaStatus;
    private MediaInfo mediaInfo;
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
        throw notConnected();
    }

    /** Resumes playback. */
    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        throw notConnected();
    }

    /** Pauses playback. */
    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        throw notConnected();
    }

    /** Stops playback. */
    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        throw notConnected();
    }

    /** Asks the receiver for its status. */
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        throw notConnected();
    }

    /**
     * Messages of the media namespace; none arrive here, as no session exists.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    private static IllegalStateException notConnected() {
        return new IllegalStateException("GoogleApiClient is not connected to a Cast device");
    }
}
