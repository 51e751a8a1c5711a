package com.gallavio.platform.util;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.platform.storage.CursorQueryResult;

/**
 * Reads app data from Android cursors.
 */
public class AndroidDataUtils {

    /**
     * @return the label in the row the cursor is on (a row of the labels table)
     */
    public static Label parseLabel(Cursor cursor) {
        return Labels.getLabel(CursorQueryResult.createTuple(cursor,
                Controller.getInstance().getLabels().getTable().getSchema()));
    }

    /**
     * Moves the cursor to the row whose "id" column (the items' key) holds the id.
     *
     * @return true if the row was found; otherwise the cursor is after the last row
     */
    public static boolean seekId(Cursor cursor, Long id) {
        return seekId(cursor, id, "id");
    }

    /**
     * Moves the cursor to the row whose idColumn holds the id.
     *
     * @return true if the row was found; otherwise the cursor is after the last row
     */
    public static boolean seekId(Cursor cursor, Long id, String idColumn) {
        int idx = cursor.getColumnIndexOrThrow(idColumn);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (id != null && !cursor.isNull(idx) && cursor.getLong(idx) == id.longValue()) {
                return true;
            }
        }
        return false;
    }
}
