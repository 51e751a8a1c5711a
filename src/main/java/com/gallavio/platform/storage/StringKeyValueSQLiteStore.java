/*
 * Keeps string pairs in a two-column SQLite table whose first column, key, is the primary key, so
 * there is one row per key. put writes with replace-on-conflict, and get and remove look the key
 * up as a bound argument. keys is derived from one full read done by keyValuePairs. Failures are
 * logged and swallowed, answering null, false or what was read so far, so a caller cannot tell a
 * missing key from a read error.
 */
package com.gallavio.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.gallavio.storage.StringKeyValuePair;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A {@link StringKeyValueStore} kept in a table of an SQLite database. Every change is written at
 * once, so save and load have nothing left to do.
 */
public class StringKeyValueSQLiteStore implements StringKeyValueStore {

    private static final String TAG_LOG = StringKeyValueSQLiteStore.class.getSimpleName();

    private static final String KEY = "key";
    private static final String VALUE = "value";

    private final SQLiteTable table;

    /**
     * @param storeName the name of the table holding the pairs
     */
    public StringKeyValueSQLiteStore(Context context, String dbName, String storeName) {
        // Column 0, "key", becomes the primary key; the table is created on the first database
        // access.
        table = new SQLiteTable(context, dbName, storeName, new String[] {KEY, VALUE}, new int[] {0, 2}, 0);
    }

    public void add(String key, String value) {
        // add and update both replace, so adding an existing key overwrites it and updating an
        // absent key adds it.
        put(key, value);
    }

    public void update(String key, String value) {
        put(key, value);
    }

    public String put(String key, String value) {
        // The old value costs an extra query before the write, and it is returned even when the
        // write then fails.
        String old = get(key);
        try {
            ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);
            // CONFLICT_REPLACE removes the row already holding this key before inserting, so the
            // key keeps exactly one value.
            table.getDatabase().insertWithOnConflict(table.getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot store key " + key, e);
        }
        return old;
    }

    public String get(String key) {
        Cursor c = null;
        try {
            c = table.getDatabase().query(table.getName(), new String[] {VALUE}, KEY + " = ?",
                    new String[] {key}, null, null, null);
            // Null when no row holds the key; the cursor is closed in the finally block either
            // way.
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

    public Enumeration keys() {
        Vector<String> keys = new Vector<String>();
        // The keys are taken from one full read of the pairs, not from a query of their own.
        Enumeration pairs = keyValuePairs();
        while (pairs.hasMoreElements()) {
            keys.addElement(((StringKeyValuePair) pairs.nextElement()).getKey());
        }
        return keys.elements();
    }

    public Enumeration keyValuePairs() {
        Vector<StringKeyValuePair> pairs = new Vector<StringKeyValuePair>();
        Cursor c = null;
        try {
            // No ORDER BY, so the order is SQLite's; on an error, the pairs read before it are
            // still returned.
            c = table.getDatabase().query(table.getName(), new String[] {KEY, VALUE}, null, null, null, null, null);
            while (c.moveToNext()) {
                pairs.addElement(new StringKeyValuePair(c.getString(0), c.getString(1)));
            }
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot read " + table.getName(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return pairs.elements();
    }

    public boolean contains(String key) {
        try {
            return table.contains(key);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read key " + key, e);
            return false;
        }
    }

    public String remove(String key) {
        // The old value is read first, because once the row is deleted it cannot be returned.
        String old = get(key);
        try {
            table.getDatabase().delete(table.getName(), KEY + " = ?", new String[] {key});
        } catch (IOException | SQLException e) {
            Log.error(TAG_LOG, "Cannot remove key " + key, e);
        }
        return old;
    }

    public void save() throws IOException {
    }

    public void load() throws IOException {
        // Opening creates the table if it does not exist yet.
        table.open();
    }

    public void reset() throws IOException {
        table.reset();
    }
}
