package com.gallavio.client.controller;

/**
 * Decisions of the background music player.
 */
public class BackgroundMusicPlayerServiceController {

    /**
     * The user must be asked whether to play also the tracks that are not on the device: the
     * playlist has some, and the user has not answered yet for this playlist.
     */
    public static boolean isTrackPlaybackQuestionNeeded(Playback playback, ItemLocation currentItem) {
        if (playback == null || currentItem == null) {
            return false;
        }
        return playback.getPlaybackMode() == Playback.PlaybackMode.UNDEFINED
                && playback.hasAtLeastOneRemoteOnlyItem();
    }
}
