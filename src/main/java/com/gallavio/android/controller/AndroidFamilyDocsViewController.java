/*
 * Lists the family documents for a thumbnails grid. It queries the family plugin's ordered
 * documents view, narrowed by the current search filter, and asks only for ids and media types.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.platform.storage.CursorQueryResult;

/**
 * Controller of the family documents tab: the files posted to the family.
 */
public class AndroidFamilyDocsViewController extends AndroidFamilyViewController {

    public AndroidFamilyDocsViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
    }

    @Override
    protected Cursor computeFamilyMetadata() {
        // The cast expects a cursor-backed result; a null result yields a null cursor instead of
        // an exception.
        CursorQueryResult result = (CursorQueryResult) familyPlugin.createFamilyDocsOrderedView()
                .getItems(new String[]{"_id", "media_type"}, getSearchFilter());
        return result != null ? result.getCursor() : null;
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        // A fresh provider is built on every call.
        return new FamilyDocsQueryResultProvider();
    }
}
