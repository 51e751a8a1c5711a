package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * The pages of the files (documents) of a collection.
 */
public class AndroidCollectionFileItemPreview extends AndroidCollectionItemPreview {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID;
    }
}
