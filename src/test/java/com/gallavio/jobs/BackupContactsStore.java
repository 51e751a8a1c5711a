/*
 * A ContentProvider registered under the contacts authority and backed by one in-memory
 * raw_contacts table. Every query, insert, update and delete goes to that table, whatever the URI,
 * and the table starts empty.
 */
package com.gallavio.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Android's contacts provider as the device has it, with no contact yet: the raw contacts in an
 * in-memory database, under the contacts authority.
 */
public class BackupContactsStore extends ContentProvider {

    private SQLiteDatabase db;

    /** Installs the contacts provider of this test's device. */
    public static BackupContactsStore install() {
        return Robolectric.setupContentProvider(BackupContactsStore.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Passing null gives an in-memory database, so contacts last only as long as this provider
        // object.
        db = SQLiteDatabase.create(null);
        // Rows inserted without them get version 1, deleted 0 and dirty 0.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceid TEXT,"
                + " version INTEGER DEFAULT 1, account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0,"
                + " dirty INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the given URI: the first insert into raw_contacts gets id
        // 1, giving raw_contacts/1; a failed insert returns -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("raw_contacts", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("raw_contacts", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("raw_contacts", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any URI.
        return null;
    }
}
