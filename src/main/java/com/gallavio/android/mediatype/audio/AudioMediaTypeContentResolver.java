/*
 * Audio items are matched against Android's MediaStore in this resolver. It supplies the music
 * content URIs and finds the on-disk path of a stored item by matching its size and a display-name
 * prefix. It also reports items changed since the last check to the local operations handler. That
 * check runs two queries that share one projection and one set of arguments. Items added before
 * their last modification are reported as renamed onto themselves. Items added after their
 * modification date are matched to an older row of the local items table by parent folder name and
 * size, then reported as a rename from the old file to the new one.
 */
package com.gallavio.android.mediatype.audio;

import android.content.Context;
import android.net.Uri;

import com.gallavio.android.mediatype.AndroidMediaTypeContentResolver;
import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.List;

public class AudioMediaTypeContentResolver extends AndroidMediaTypeContentResolver {
    
    public AudioMediaTypeContentResolver(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getUris() {
        return AndroidMediaContentResolver.getMusicUris();
    }

    @Override
    public String getItemPathFromMediaProvider(Tuple item) {
        String[] projection = { android.provider.MediaStore.Audio.Media.DATA };

        StringBuilder selection = new StringBuilder();
        // The two placeholders are filled in order from selectionArgs: the exact size first, then
        // the display-name pattern.
        selection.append(android.provider.MediaStore.MediaColumns.SIZE).append(" == ? AND ")
                 .append(android.provider.MediaStore.MediaColumns.DISPLAY_NAME).append(" LIKE ?");

        String title = item.getStringField(item.getColIndexOrThrow("name"));

        // The last extension is dropped and "%" appended, so "song.mp3" becomes "song%" and
        // "a.b.mp3" becomes "a.b%"; a name without a dot keeps its full text, so "track" becomes
        // "track%".
        int lastDot = title.lastIndexOf(".");
        if(lastDot >= 0) {
            title = title.substring(0, lastDot);
        }
        title = title + "%";

        String[] selectionArgs = {
            String.valueOf(item.getLongField(item.getColIndexOrThrow("size"))),
            title
        };
        // The projection holds only DATA, and the same column name is passed as the last argument.
        return getRemoteStatus(projection, selection.toString(), selectionArgs, android.provider.MediaStore.MediaColumns.DATA);
    }

    @Override
    public boolean getAndUpdateModifiedItems(Table localItemsTable, LocalOperationsHandler localOpHandler) {

        // Becomes true once either pass reports a rename, and is the method's result.
        boolean renamedItems = false;

        /**
         * Items modified after the last check and added before their
         * modification: handle them as renamed onto themselves
         */
        String[] projection = { android.provider.MediaStore.Audio.Media.TITLE,
                android.provider.MediaStore.Audio.Media.SIZE,
                android.provider.MediaStore.MediaColumns.DATA
        };

        StringBuilder selection = new StringBuilder();
        selection.append(android.provider.MediaStore.MediaColumns.DATE_ADDED).append(" < ")
                .append(android.provider.MediaStore.MediaColumns.DATE_MODIFIED).append(" AND ")
                .append(android.provider.MediaStore.MediaColumns.DATE_MODIFIED).append(" > ? AND ")
                .append(android.provider.MediaStore.MediaColumns.DATA).append(" NOT LIKE ?");

        // Both queries use these arguments. The first fills DATE_MODIFIED > ?, and the second
        // becomes "%<package name>%", so NOT LIKE drops any path that contains the app's package
        // name.
        String[] selectionArgs = {
                String.valueOf(configuration.getLastItemModificationDate()),
                "%" + context.getPackageName() +"%"
        };

        List<MediaStoreItem> result = getItems(projection, selection.toString(), selectionArgs);
        // A null result skips the first pass and leaves the flag unchanged.
        if (result != null) {

            for (MediaStoreItem mediaStoreItem : result) {

                // Take the real path and file name
                String fullName = mediaStoreItem.getItem()
                        .get(android.provider.MediaStore.MediaColumns.DATA);

                if (fullName != null) {

                    // If the full item path has not the header (file://)
                    // add
                    if (!fullName.startsWith("file://")) {
                        fullName = "file://" + fullName;
                    }
                    // The same File is given as both old and new, so the handler sees a rename
                    // onto itself.
                    File remote = new File(fullName.substring("file://".length()));
                    localOpHandler.handleRenameOperation(remote, remote);
                    renamedItems = true;
                }
            }
        }

        /**
         * The old item data is looked up in localItemsTable, using the
         * parent folder name and the size, and the rename operation is
         * performed
         */
        selection = new StringBuilder();
        // The comparison is reversed from the first pass; items whose DATE_ADDED equals
        // DATE_MODIFIED match neither query.
        selection.append(android.provider.MediaStore.MediaColumns.DATE_ADDED).append(" > ")
                .append(android.provider.MediaStore.MediaColumns.DATE_MODIFIED).append(" AND ")
                .append(android.provider.MediaStore.MediaColumns.DATE_MODIFIED).append(" > ? AND ")
                .append(android.provider.MediaStore.MediaColumns.DATA).append(" NOT LIKE ?");

        result = getItems(projection, selection.toString(), selectionArgs);
        if (result != null) {
            for (MediaStoreItem mediaStoreItem : result) {

                // Take the real path and file name
                String fullName = mediaStoreItem.getItem()
                        .get(android.provider.MediaStore.MediaColumns.DATA);

                if (fullName != null) {

                    // If the full item path has not the header (file://)
                    // add it

                    if (!fullName.startsWith("file://")) {
                        fullName = "file://" + fullName;
                    }
                    // The new File is built from the full path before fullName is cut down to the
                    // folder name.
                    File newFile = new File(fullName.substring("file://".length()));
                    fullName = fullName.substring(0, fullName.lastIndexOf("/"));
                    fullName = fullName.substring(fullName.lastIndexOf("/") + 1);

                    // Single quotes are doubled so the folder name stays inside the SQL literal
                    StringBuilder selectionOldFile = new StringBuilder();
                    selectionOldFile.append("item_path").append(" LIKE '%")
                            .append(fullName.replace("'", "''")).append("%'").append(" AND ")
                            .append("size").append(" = ")
                            .append(mediaStoreItem.getItem()
                                    .get(android.provider.MediaStore.MediaColumns.SIZE));

                    File oldFile = getFileBeforeRename(localItemsTable,
                            selectionOldFile.toString());
                    // With no matching local row the item is skipped and does not set the flag.
                    if (oldFile != null) {
                        localOpHandler.handleRenameOperation(oldFile, newFile);
                        renamedItems = true;
                    }
                }
            }
        }
        return renamedItems;
    }
}
