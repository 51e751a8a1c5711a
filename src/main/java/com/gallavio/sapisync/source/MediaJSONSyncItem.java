package com.gallavio.sapisync.source;

/**
 * A sync item that carries the server's JSON description of a media item.
 */
public interface MediaJSONSyncItem {

    MediaJSONObject getMediaJSONObject();
}
