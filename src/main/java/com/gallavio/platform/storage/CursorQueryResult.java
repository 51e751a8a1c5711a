package com.gallavio.platform.storage;

import android.database.Cursor;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

/**
 * A query result read from an Android Cursor; each row becomes a Tuple of the given schema.
 */
public class CursorQueryResult implements QueryResult {

    private final Cursor cursor;
    private final TableSchema schema;
    /** True while the row the cursor was handed over on has not been read yet. */
    private boolean onUnreadRow;

    /**
     * @param cursor the rows, or null for no rows; the rows are read from the one the cursor is
     *               on (e.g. after moveToFirst), or from the first one if it is before them
     * @param schema the columns to read from each row
     */
    public CursorQueryResult(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
        this.onUnreadRow = cursor != null && cursor.getPosition() >= 0 && cursor.getPosition() < cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean hasMoreElements() {
        return cursor != null && !cursor.isClosed()
                && (onUnreadRow || cursor.getPosition() < cursor.getCount() - 1);
    }

    public Tuple nextElement() {
        if (onUnreadRow) {
            onUnreadRow = false;
        } else if (cursor == null || !cursor.moveToNext()) {
            return null;
        }
        return createTuple(cursor, schema);
    }

    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads the row the cursor is on into a tuple of the schema. Columns the cursor lacks, and
     * NULL values, stay undefined. Where a join gives several columns the same name (e.g. "_id"),
     * the first one is read: the schema's table comes first in the join.
     */
    public static Tuple createTuple(Cursor cursor, TableSchema schema) {
        Tuple tuple = new Tuple(schema);
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < schema.getArity(); i++) {
            int ci = java.util.Arrays.asList(columns).indexOf(schema.getColName(i));
            if (ci < 0 || cursor.isNull(ci)) {
                continue;
            }
            int type = schema.getColType(i);
            if (type == TableSchema.TYPE_UNKNOWN) {
                type = cursor.getType(ci) == Cursor.FIELD_TYPE_INTEGER ? TableSchema.TYPE_LONG : TableSchema.TYPE_STRING;
            }
            if (type == TableSchema.TYPE_LONG) {
                tuple.setField(i, Long.valueOf(cursor.getLong(ci)));
            } else {
                tuple.setField(i, cursor.getString(ci));
            }
        }
        return tuple;
    }
}
