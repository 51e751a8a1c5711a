/*
 * Deletes a file on behalf of a refreshable plugin, trying the MediaStore first. For each content
 * URI tied to the plugin, it looks up the row whose DATA column equals the path and deletes that
 * row by id. If no URI deletes a row, it falls back to deleting the file directly from the file
 * system. Returns true when either route removed something.
 */
package com.gallavio.android.controller;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.refreshable.RefreshablePlugin;

import java.io.File;

/**
 * Implement the delete operations in Android.
 *
 */
public class AndroidSpaceSaverControllerDeleteStrategy implements SpaceSaverController.DeleteStrategy {

    private Context context;

    public AndroidSpaceSaverControllerDeleteStrategy(Context context){
        this.context = context;
    }

    public boolean deleteFile(RefreshablePlugin refreshablePlugin, String fullPathToFile) {

        boolean isDeleted = false;

        String normalizedPath = normalizePath(fullPathToFile);

        Uri baseUris[] =
                AndroidMediaContentResolver.getURIByRefreshablePlugin(refreshablePlugin);

        // Stops at the first URI whose lookup and delete removes a row.
        for (Uri baseUri : baseUris) {
            isDeleted =  deleteFileWithBaseUri(normalizedPath, baseUri);
            if(isDeleted) {
                return true;
            }
        }

        try {
            File file = new File(normalizedPath);
            // Gives the result of delete() when the file exists, and false otherwise. An exception
            // is ignored and leaves the value false.
            isDeleted = (file.exists()) ? file.delete() : file.exists();
        } catch (Exception ex) {}

        return isDeleted;
    }

    private String normalizePath(String fullPathToFile) {
        String temp = fullPathToFile;
        if(temp.startsWith("file://")){
            temp = fullPathToFile.replace("file://", "");
        }
        return temp;
    }

    private boolean deleteFileWithBaseUri(String filePath, Uri baseUri) {

        boolean isDeleted = false;

        String[] retCol = { MediaStore.MediaColumns._ID };
        // Only the _ID column is requested, for rows whose stored path exactly equals the given
        // path.
        Cursor cur = context.getContentResolver().query(
                baseUri,
                retCol,
                MediaStore.MediaColumns.DATA + "=?",
                new String[] { filePath }, null);

        // A null cursor is treated the same as no match.
        if (cur == null) { return false; }

        if (cur.getCount() == 0) {
            cur.close();
            return false;
        }

        // If several rows match, only the first one's id is used.
        cur.moveToFirst();
        int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
        cur.close();

        // build URI
        Uri uri = ContentUris.withAppendedId(baseUri, id);

        // The row is deleted through the content resolver using its id-based URI; at least one
        // deleted row counts as success.
        int countDeletedRow = context.getContentResolver().delete(uri, null, null);

        isDeleted = (countDeletedRow > 0) ? true : false;

        return isDeleted;
    }
}
