/*
 * Serves a fixed list of item ids as a one-column cursor instead of querying a media view, so it
 * can stand where a view-backed provider is expected. The ids travel with the provider in a
 * Parcel. writeToParcel appends them as a long array after the superclass's fields, and the Parcel
 * constructor reads them back in that same order.
 */
package com.gallavio.android.controller;

import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.TableSchema;

import java.util.Vector;

/**
 * Provides a fixed list of item ids, in the given order (e.g. the selected items to play). The
 * result has the single column "id" and is positioned on the current item.
 */
public class ItemIdArrayQueryResultProvider extends AndroidQueryResultProvider {

    private final Vector<Long> itemIds;

    public ItemIdArrayQueryResultProvider(Vector<Long> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * This must read in the order writeToParcel wrote: the superclass fields first, then the id
     * array.
     */
    public ItemIdArrayQueryResultProvider(Parcel in) {
        super(in);
        long[] ids = in.createLongArray();
        itemIds = new Vector<Long>(ids.length);
        for (long id : ids) {
            itemIds.add(id);
        }
    }

    @Override
    protected MediaOrderedView provide(Object target) {
        // The ids are the result; there is no view to query
        return null;
    }

    @Override
    public QueryResult provideQueryResult(Object target) {
        // There is one row per id, in the vector's order and with duplicates kept; an empty vector
        // gives an empty cursor.
        MatrixCursor cursor = new MatrixCursor(new String[]{"id"}, itemIds.size());
        for (Long id : itemIds) {
            cursor.addRow(new Object[]{id});
        }
        // The cursor is moved to the row of the current item id before it is wrapped.
        AndroidDataUtils.seekId(cursor, getItemId());
        // The schema names the cursor's single "id" column and types it as long.
        return new CursorQueryResult(cursor, new TableSchema(new String[]{"id"}, new int[]{TableSchema.TYPE_LONG}, 0));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel writes primitive arrays, so each boxed id is unboxed in order here.
        long[] ids = new long[itemIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = itemIds.get(i);
        }
        dest.writeLongArray(ids);
    }

    /**
     * Parcelable requires this creator; it rebuilds each provider through the Parcel constructor.
     */
    public static final Parcelable.Creator<ItemIdArrayQueryResultProvider> CREATOR =
            new Parcelable.Creator<ItemIdArrayQueryResultProvider>() {
                @Override
                public ItemIdArrayQueryResultProvider createFromParcel(Parcel source) {
                    return new ItemIdArrayQueryResultProvider(source);
                }

                @Override
                public ItemIdArrayQueryResultProvider[] newArray(int size) {
                    return new ItemIdArrayQueryResultProvider[size];
                }
            };
}
