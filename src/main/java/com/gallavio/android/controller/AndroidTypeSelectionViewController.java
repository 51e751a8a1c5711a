/*
 * Maps a source type string to its drawable for type selection. "video", "shared" and "favorite"
 * each get their own icon, and any other type gets the computer icon.
 */
package com.gallavio.android.controller;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.TypeSelectionViewController;

public class AndroidTypeSelectionViewController extends TypeSelectionViewController {

    protected int getIconId(String sourceType) {
        int iconId;
        // A switch on a null string throws NullPointerException, so sourceType must not be null.
        switch(sourceType) {
            case "video":
                iconId = R.drawable.search_videos;
                break;
            case "shared":
                iconId = R.drawable.search_shared;
                break;
            case "favorite":
                iconId = R.drawable.search_favourites;
                break;
            default:
                iconId = R.drawable.search_computer;
                break;
        }
        return iconId;
    }

}
