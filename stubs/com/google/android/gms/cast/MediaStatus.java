// Stand-in for com.google.android.gms.cast.MediaStatus (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses.
package com.google.android.gms.cast;

/**
 * The state of a receiver's media player, as last reported.
 */
public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;

    MediaStatus(int playerState, int idleReason) {
        this.playerState = playerState;
        this.idleReason = idleReason;
    }

    /** Returns one of the PLAYER_STATE_ constants. */
    public int getPlayerState() {
        return playerState;
    }

    /** Returns one of the IDLE_REASON_ constants; IDLE_REASON_NONE unless the player is idle. */
    public int getIdleReason() {
        return idleReason;
    }
}
