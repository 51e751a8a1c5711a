/*
 * Serves content-provider calls from one in-memory SQLite database, creating tables and columns as
 * they are first named. Query, insert, update and delete first pass through table(), which maps
 * the URI's first path segment to a table and adds any column named in the projection or values. A
 * trailing numeric segment becomes an _id condition through where(). A query whose last segment is
 * threadID is answered by thread() instead.
 */
package com.gallavio.jobs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A device content provider (SMS, call log, ...) for the tests: every first path segment is a
 * table of an in-memory SQLite database with the columns the rows and queries name. The SMS
 * conversation lookup (mms-sms/threadID?recipient=) gives one thread per address.
 */
public class TableProvider extends ContentProvider {

    private SQLiteDatabase db;
    /**
     * Holds the columns already added to each table, keyed by sanitized table name, so table()
     * runs ALTER TABLE only for a column seen for the first time; SQLite rejects adding a column
     * twice.
     */
    private final Map<String, Set<String>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri, String... columns) {
        String table = uri.getPathSegments().isEmpty() || id(uri) == uri.getPathSegments().get(0)
                ? "root" : uri.getPathSegments().get(0);
        // Anything outside letters, digits and underscore becomes an underscore, so a segment such
        // as mms-sms is used as table mms_sms.
        table = table.replaceAll("[^A-Za-z0-9_]", "_");
        Set<String> known = tables.get(table);
        if (known == null) {
            // Every table starts with an autoincrementing _id, which is the key that id() and
            // where() match and that insert returns.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            known = new HashSet<>();
            known.add("_id");
            tables.put(table, known);
        }
        for (String c : columns) {
            if (known.add(c)) {
                // Columns are added without a declared type, which SQLite accepts, so they can
                // hold any kind of value.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + c);
            }
        }
        return table;
    }

    /** Declares the columns a table has even before a row names them. */
    public void columns(String path, String... columns) {
        table(Uri.parse("content://x/" + path), columns);
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("[0-9]+") ? last : null;
    }

    private String where(Uri uri, String selection) {
        if (id(uri) != null) {
            String id = "_id=" + id(uri);
            // With an id, the caller's selection is kept but narrowed: id 7 and selection read=0
            // give _id=7 AND (read=0).
            return selection == null ? id : id + " AND (" + selection + ")";
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            return thread(uri.getQueryParameter("recipient"));
        }
        // A null projection adds no columns and, when passed on as null, returns every column.
        String table = table(uri, projection == null ? new String[0] : projection);
        return db.query(table, projection, where(uri, selection), args, null, null, order);
    }

    private Cursor thread(String recipient) {
        String table = table(Uri.parse("content://x/threads"), "recipient");
        Cursor c = db.query(table, new String[]{"_id"}, "recipient=?", new String[]{recipient}, null, null, null);
        // For a new recipient a row is inserted and the query is repeated, so the cursor returned
        // is not empty; a repeated recipient finds its earlier row and _id.
        if (c.getCount() == 0) {
            c.close();
            ContentValues v = new ContentValues();
            v.put("recipient", recipient);
            db.insert(table, null, v);
            c = db.query(table, new String[]{"_id"}, "recipient=?", new String[]{recipient}, null, null, null);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri, values.keySet().toArray(new String[0]));
        long id = db.insert(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri, values.keySet().toArray(new String[0]));
        return db.update(table, values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // No columns are named here, so the call only makes sure the table exists before deleting.
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
