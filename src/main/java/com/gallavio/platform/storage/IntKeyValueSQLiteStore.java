package com.gallavio.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * String values by int key, kept in a table of an SQLite database. Every change is written at
 * once.
 */
public class IntKeyValueSQLiteStore {

    private static final String TAG_LOG = IntKeyValueSQLiteStore.class.getSimpleName();

    private static final String KEY = "key";
    private static final String VALUE = "value";

    private final SQLiteTable table;

    /**
     * @param storeName the name of the table holding the pairs
     */
    public IntKeyValueSQLiteStore(Context context, String dbName, String storeName) {
        table = new SQLiteTable(context, dbName, storeName, new String[] {KEY, VALUE}, new int[] {1, 2}, 0);
    }

    /**
     * Sets the value of the key, replacing any previous one.
     *
     * @return the previous value, or null
     */
    public String put(int key, String value) {
        String old = get(key);
        try {
            ContentValues values = new ContentValues();
            values.put(KEY, Integer.valueOf(key));
            values.put(VALUE, value);
            table.getDatabase().insertWithOnConflict(table.getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot store key " + key, e);
        }
        return old;
    }

    /**
     * @return the value of the key, or null
     */
    public String get(int key) {
        Cursor c = null;
        try {
            c = table.getDatabase().query(table.getName(), new String[] {VALUE}, KEY + " = ?",
                    new String[] {String.valueOf(key)}, null, null, null);
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot read key " + key, e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @return the keys (Integers)
     */
    public Enumeration keys() {
        Vector<Integer> keys = new Vector<Integer>();
        Cursor c = null;
        try {
            c = table.getDatabase().query(table.getName(), new String[] {KEY}, null, null, null, null, null);
            while (c.moveToNext()) {
                keys.addElement(Integer.valueOf(c.getInt(0)));
            }
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot read " + table.getName(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return keys.elements();
    }

    /**
     * @return the removed value, or null
     */
    public String remove(int key) {
        String old = get(key);
        try {
            table.getDatabase().delete(table.getName(), KEY + " = ?", new String[] {String.valueOf(key)});
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot remove key " + key, e);
        }
        return old;
    }

    public void load() throws IOException {
        table.open();
    }

    /**
     * Removes all the pairs.
     */
    public void reset() throws IOException {
        table.reset();
    }
}
