package com.gallavio.jobs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's contacts provider for the tests, in an in-memory SQLite database: raw contacts,
 * their data rows and the account settings. As on a device, a change made by an app (the user's
 * contacts app) marks the raw contact dirty and bumps its version, a delete only flags it deleted,
 * while a sync adapter's changes leave the flags as it sets them and its deletes remove the rows.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type,"
                + " sourceid, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE TABLE settings (account_name, account_type, ungrouped_visible)");
        // As Android's data view: the e-mail rows carry their contact's id and display name.
        db.execSQL("CREATE VIEW emails AS SELECT data.*, raw_contact_id AS contact_id, (SELECT n.data1 FROM data n"
                + " WHERE n.raw_contact_id=data.raw_contact_id AND n.mimetype='"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data"
                + " WHERE mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private static boolean bySyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() > 1) {
            String id = "_id=" + ContentUris.parseId(uri);
            return selection == null ? id : id + " AND (" + selection + ")";
        }
        return selection;
    }

    /** The contacts app changed the raw contact: it must go to the next sync. */
    private void touch(Object rawContactId) {
        db.execSQL("UPDATE raw_contacts SET dirty=1, version=version+1 WHERE _id=?", new Object[]{rawContactId});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            return db.query("emails", projection, selection, args, null, null, order);
        }
        return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (table(uri).equals("raw_contacts") && !bySyncAdapter(uri)) {
            v.put("dirty", 1);
        }
        long id = db.insert(table(uri), null, v);
        if (table(uri).equals("data") && !bySyncAdapter(uri)) {
            touch(v.get("raw_contact_id"));
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, where(uri, selection), args);
        if (table(uri).equals("raw_contacts") && !bySyncAdapter(uri)) {
            db.execSQL("UPDATE raw_contacts SET dirty=1, version=version+1 WHERE " + where(uri, selection), args == null ? new Object[0] : args);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (table(uri).equals("raw_contacts") && !bySyncAdapter(uri)) {
            ContentValues v = new ContentValues();
            v.put("deleted", 1);
            v.put("dirty", 1);
            return db.update("raw_contacts", v, where(uri, selection), args);
        }
        if (table(uri).equals("raw_contacts")) {
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                    + (where(uri, selection) == null ? "1" : where(uri, selection)) + ")", args == null ? new Object[0] : args);
        }
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds a contact as the user's contacts app would, under the given account. */
    public long addContact(String accountName, String accountType, String name, String phone) {
        ContentValues raw = new ContentValues();
        raw.put("account_name", accountName);
        raw.put("account_type", accountType);
        long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues n = new ContentValues();
        n.put("raw_contact_id", id);
        n.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        n.put("data1", name);
        insert(ContactsContract.Data.CONTENT_URI, n);
        ContentValues p = new ContentValues();
        p.put("raw_contact_id", id);
        p.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        p.put("data1", phone);
        p.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        insert(ContactsContract.Data.CONTENT_URI, p);
        return id;
    }

    /** Gives the contact an e-mail address, with the address's own label (data4) when one is given. */
    public void addEmail(long id, String address, String label) {
        ContentValues e = new ContentValues();
        e.put("raw_contact_id", id);
        e.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        e.put("data1", address);
        e.put("data2", label == null ? ContactsContract.CommonDataKinds.Email.TYPE_HOME
                : ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
        e.put("data4", label);
        insert(ContactsContract.Data.CONTENT_URI, e);
    }

    /** The columns of the raw contact: sourceid, version, dirty, deleted. */
    public String[] state(long id) {
        Cursor c = db.query("raw_contacts", new String[]{"sourceid", "version", "dirty", "deleted"}, "_id=" + id, null, null, null, null);
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        } finally {
            c.close();
        }
    }
}
