package com.gallavio.client.controller;

/**
 * Is told that the playback mode (e.g. shuffle or repeat) changed.
 */
public interface PlaybackModeChangeListener {

    void onPlaybackModeChange(Playback playback);
}
