package com.gallavio.client.ui.view;

/**
 * A view showing whether its track is playing.
 */
public interface MarkableAsPlaying {

    void markAsPlaying();

    void markAsPreparing();

    void markAsNonPlaying();
}
