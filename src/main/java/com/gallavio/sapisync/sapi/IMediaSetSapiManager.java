package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.source.Label;

import java.util.List;

/**
 * The SAPI media set calls: a shareable set (landing page) made of items or of a label.
 */
public interface IMediaSetSapiManager {

    /**
     * Saves a media set with the given items; null when it failed.
     */
    MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsIds);

    /**
     * Saves a media set with the given items and title; null when it failed.
     */
    MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsIds, String title);

    /**
     * Saves a media set for a label; null when it failed.
     */
    MediaSetLandingPageResponse saveMediaSetForLabel(Label label);
}
