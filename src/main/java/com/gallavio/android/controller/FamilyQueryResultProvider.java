/*
 * Base for providers that answer queries from a family ordered view. provideQueryResult asks the
 * subclass for a view, fetches the _id and media_type columns filtered by the search string, and
 * positions the resulting cursor at the current item id before returning it. Subclasses only
 * choose the view type.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;

public abstract class FamilyQueryResultProvider extends AndroidQueryResultProvider {

    @Override
    protected MediaOrderedView provide(Object context) {
        return null;
    }

    protected abstract FamilyOrderedView createFamilyOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers);

    public FamilyQueryResultProvider(Parcel in) {
        super(in);
    }

    public FamilyQueryResultProvider() {
        super();
    }

    @Override
    public QueryResult provideQueryResult(Object context) {
        // Each call builds new metadata and member objects, so nothing is cached between queries.
        FamilyOrderedView familyOrderedView = createFamilyOrderedView(new FamilyItemsMetadata(), new FamilyMembers());
        // The cast assumes the view returns a cursor-backed result, which is needed to reach the
        // Cursor below.
        CursorQueryResult cqr = (CursorQueryResult) familyOrderedView.getItems(new String[]{"_id", "media_type"},
                getSearchStringFilter());

        Cursor c = cqr.getCursor();
        // The cursor is searched by its _id column for getItemId(); the same CursorQueryResult
        // wrapping that positioned cursor is returned.
        AndroidDataUtils.seekId(c, getItemId(), "_id");

        return cqr;
    }
}
