package com.gallavio.platform.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Hashtable;

/**
 * Opens the app's SQLite databases, one shared helper per database file. The tables create
 * themselves when first opened ({@link SQLiteTable}), so the helper has no schema of its own.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private static final Hashtable<String, DatabaseHelper> instances = new Hashtable<String, DatabaseHelper>();

    private DatabaseHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    /**
     * @param dbName the database file name; it is put in the directory given to
     *               {@link SQLiteTable#setDBPath(String)}, if any, else in the app's database dir
     */
    public static synchronized DatabaseHelper getInstance(Context context, String dbName) {
        String dbPath = SQLiteTable.getDBPath();
        String name = dbPath != null ? new File(dbPath, dbName).getAbsolutePath() : dbName;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One helper per database file: the same name in another data directory is another database
        String file = appContext.getDatabasePath(name).getAbsolutePath();
        DatabaseHelper helper = instances.get(file);
        if (helper == null) {
            helper = new DatabaseHelper(appContext, name);
            instances.put(file, helper);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
