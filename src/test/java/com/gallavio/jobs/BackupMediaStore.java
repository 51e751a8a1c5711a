package com.gallavio.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Android's media store as the device has it: the rows of the pictures, videos, music and files
 * put on the device, in an in-memory database, under the "media" authority. Adding an item
 * writes its file and tells the observers of its URI.
 */
public class BackupMediaStore extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT,"
            + " _display_name TEXT, title TEXT, bucket_id INTEGER, bucket_display_name TEXT, _size INTEGER,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, mime_type TEXT, media_type INTEGER,"
            + " duration INTEGER, artist TEXT, album TEXT, album_id INTEGER, track INTEGER, width INTEGER,"
            + " height INTEGER, orientation INTEGER";

    private SQLiteDatabase db;

    /** Installs the media store of this test's device. */
    public static BackupMediaStore install() {
        return Robolectric.setupContentProvider(BackupMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (" + COLUMNS + ")");
        return true;
    }

    /**
     * Writes the file and adds it to the media store as the camera would, returning the file.
     */
    public File addPicture(File file, byte[] content) throws IOException {
        return addPicture(file, content, System.currentTimeMillis());
    }

    /**
     * Writes the file, dated as taken at the given time, and adds it to the media store.
     */
    public File addPicture(File file, byte[] content, long taken) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        file.setLastModified(taken);
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName());
        values.put("bucket_id", file.getParent().toLowerCase().hashCode());
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("_size", file.length());
        values.put("mime_type", "image/jpeg");
        getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The content URI of the picture, as a gallery app shares it. */
    public Uri pictureUri(File file) {
        try (Cursor row = db.query("media", new String[] {"_id"}, "_data = ?", new String[] {file.getPath()}, null, null, null)) {
            row.moveToFirst();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        }
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "file";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().contains("thumbnails") || uri.getPath().contains("genres")) {
            return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("[0-9]+")) {
            selection = "_id = " + id + (selection != null ? " AND (" + selection + ")" : "");
        }
        String where = "kind = ?" + (selection != null ? " AND (" + selection + ")" : "");
        String[] args = new String[(selectionArgs != null ? selectionArgs.length : 0) + 1];
        args[0] = kind(uri);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return db.query("media", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long now = System.currentTimeMillis() / 1000;
        values.put("kind", kind(uri));
        values.put("date_added", now);
        values.put("date_modified", now);
        long id = db.insert("media", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /** Removes the rows and, as Android's media store does, their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("[0-9]+")) {
            selection = "_id = " + id + (selection != null ? " AND (" + selection + ")" : "");
        }
        try (Cursor rows = db.query("media", new String[] {"_data"}, selection, selectionArgs, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        int n = db.delete("media", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("media", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
