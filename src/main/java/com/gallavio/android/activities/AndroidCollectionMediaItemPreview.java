package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * The pages of the pictures, videos and tracks of a collection.
 */
public class AndroidCollectionMediaItemPreview extends AndroidCollectionItemPreview {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID;
    }
}
