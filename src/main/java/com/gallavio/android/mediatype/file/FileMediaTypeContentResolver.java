/*
 * Maps file items to media provider entries and detects files renamed or moved outside the app.
 * Queries go through inherited helpers (getRemoteStatus, getItems) against the URIs from getUris,
 * using the inherited configuration and context. getAndUpdateModifiedItems runs two provider
 * queries limited to entries modified after the last stored modification date and reports each
 * match to the LocalOperationsHandler.
 */
package com.gallavio.android.mediatype.file;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.mediatype.AndroidMediaTypeContentResolver;
import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.List;

public class FileMediaTypeContentResolver extends AndroidMediaTypeContentResolver {

    /**
     * Constructor
     *
     * @param controller reference to the controller
     * @param appContext the global application context of the system
     */
    public FileMediaTypeContentResolver(Controller controller, Context appContext) {
        super(controller, appContext);
    }

    @Override
    protected Uri[] getUris() {
        // All provider lookups in this resolver target the file collections supplied by
        // AndroidMediaContentResolver.
        return AndroidMediaContentResolver.getFilesUris();
    }

    /**
     * Looks up the path of the given item in the media provider, matching
     * it by size and title.
     * @param item the item to look up
     * @return the path found in the media provider
     */
    @Override
    public String getItemPathFromMediaProvider(Tuple item) {
        String[] projection = {MediaStore.Files.FileColumns.DATA};

        StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Files.FileColumns.SIZE).append(" == ? AND ");
        selection.append(MediaStore.Files.FileColumns.TITLE).append(" LIKE ?");

        String name = item.getStringField(item.getColIndexOrThrow("name"));

        // The extension is dropped before matching TITLE; for example 'report.v2.pdf' of size 2048
        // is looked up as size 2048 and title LIKE 'report.v2'.
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }

        String[] selectionArgs = {String.valueOf(item.getLongField(item.getColIndexOrThrow("size"))),  name};

        // The selection and arguments go to the inherited getRemoteStatus helper, with DATA as the
        // column to read back.
        return getRemoteStatus(projection, selection.toString(), selectionArgs, MediaStore.Files.FileColumns.DATA);
    }


    @Override
    public boolean getAndUpdateModifiedItems(Table table, LocalOperationsHandler localOperationsHandler) {

        // Becomes true once either pass reports at least one rename.
        boolean needsSynchronization = false;
        //Retrieve the renamed items
        String[] projection = {MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA};

        //Checking if the item has been renamed
        StringBuilder selection = new StringBuilder();
        // Entries modified after they were added count as renamed; both passes keep only changes
        // after the last recorded modification date and skip paths containing the app's package
        // name.
        selection.append(MediaStore.Files.FileColumns.DATE_ADDED).append(" < ").append(MediaStore.Files.FileColumns.DATE_MODIFIED).append(" AND ");
        selection.append(MediaStore.Files.FileColumns.DATE_MODIFIED).append(" > ? AND ");
        selection.append(MediaStore.Files.FileColumns.DATA).append(" NOT LIKE ?");

        // One argument array serves both queries, so both passes use the same date threshold and
        // excluded pattern.
        String[] selectionArgs = {String.valueOf(configuration.getLastItemModificationDate()),
                "%" + context.getPackageName() + "%"};

        List<MediaStoreItem> items = getItems(projection, selection.toString(), selectionArgs);

        File oldFile;
        File newFile;
        String path;
        if(items != null){
         for (MediaStoreItem item : items){
             path = item.getItem().get(MediaStore.Files.FileColumns.DATA);
             if(path != null) {
                 // Adding the scheme when absent lets the fixed-length strip below work for plain
                 // paths and file URIs alike.
                 if(!path.startsWith("file://")){
                     path = "file://" + path;
                 }
                 oldFile = new File(path.substring("file://".length()));
                 newFile = oldFile;

                 // The current path is passed as both the old and the new file.
                 localOperationsHandler.handleRenameOperation(oldFile,newFile);
                 needsSynchronization = true;
             }

         }
        }

        //Checking if the item has been moved
        selection = new StringBuilder();
        // Entries whose added date is later than their modified date count as moved; the earlier
        // copy is then searched in the table by folder name and size.
        selection.append(MediaStore.Files.FileColumns.DATE_ADDED).append(" > ").append(MediaStore.Files.FileColumns.DATE_MODIFIED).append(" AND ");
        selection.append(MediaStore.Files.FileColumns.DATE_MODIFIED).append(" > ? AND ");
        selection.append(MediaStore.Files.FileColumns.DATA).append(" NOT LIKE ?");
        items = getItems(projection, selection.toString(), selectionArgs);
        String whereCondition;
        if(items != null){
            for (MediaStoreItem item : items){
                path = item.getItem().get(MediaStore.Files.FileColumns.DATA);
                if(path != null) {
                    if(!path.startsWith("file://")){
                        path = "file://" + path;
                    }
                    newFile = new File(path.substring("file://".length()));
                    path = path.substring(0, path.lastIndexOf("/"));
                    path = path.substring(path.lastIndexOf("/") + 1);

                    // Quotes in the folder name are doubled to keep the literal intact
                    whereCondition = new StringBuilder().append("item_path")
                            .append(" LIKE '%").append(path.replace("'", "''"))
                            .append("%'").append(" AND ").append("size")
                            .append(" = ").append(item.getItem().get(MediaStore.Files.FileColumns.SIZE)).toString();

                    oldFile = getFileBeforeRename(table,whereCondition);
                    // When no earlier file is found, the entry is skipped and not reported.
                    if(oldFile != null){
                        localOperationsHandler.handleRenameOperation(oldFile,newFile);
                        needsSynchronization = true;
                    }
                }

            }
        }
    return needsSynchronization;
    }
}
