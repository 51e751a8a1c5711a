/*
 * Lists the family pictures and videos for a thumbnails grid. It queries the family plugin's
 * ordered gallery view, narrowed by the current search filter, and reads only ids and media types.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.platform.storage.CursorQueryResult;

/**
 * Controller of the family gallery tab: the pictures and videos posted to the family.
 */
public class AndroidFamilyGalleryViewController extends AndroidFamilyViewController {

    public AndroidFamilyGalleryViewController(ThumbnailsGridView view) {
        // Takes the process-wide controller rather than one passed in.
        super(view, Controller.getInstance());
    }

    @Override
    protected Cursor computeFamilyMetadata() {
        // Only "_id" and "media_type" are requested, which keeps the cursor narrow; a null result
        // gives a null cursor.
        CursorQueryResult result = (CursorQueryResult) familyPlugin.createFamilyGalleryOrderedView()
                .getItems(new String[]{"_id", "media_type"}, getSearchFilter());
        return result != null ? result.getCursor() : null;
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        return new FamilyGalleryQueryResultProvider();
    }
}
