package com.gallavio.android.mediatype.video;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Video;

import com.gallavio.android.mediatype.AndroidMediaTypeContentResolver;
import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.List;

public class VideoMediaTypeContentResolver extends AndroidMediaTypeContentResolver {

    public VideoMediaTypeContentResolver(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getUris() {
        return AndroidMediaContentResolver.getVideosUris();
    }

    /**
     * Return the item path of the item in the media provider, or null if this
     * does not exist
     * @param row the local item, matched by size and title
     * @return the item path in the media provider
     */
    @Override
    public String getItemPathFromMediaProvider(Tuple row) {
        // Matches on exact size, and on a title LIKE the local name with only its last extension
        // removed, e.g. "clip.v1.mp4" becomes "clip.v1".
        String projection[] = { Video.Media.DATA };
        StringBuilder selection = new StringBuilder();
        selection.append(Video.Media.SIZE).append(" == ?").append(" AND ")
                .append(Video.Media.TITLE).append(" LIKE ?");
        String name = row.getStringField(row.getColIndexOrThrow("name"));
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        String selectionArgs[] = { String.valueOf(row.getLongField(row.getColIndexOrThrow("size"))), 
                name };
        return getRemoteStatus(projection, selection.toString(), selectionArgs, Video.Media.DATA);
    }

    /**
     * Check the recently modified items in the media provider and send a 
     * rename local operation to the local operation handler.
     * @param itemsTable the items table 
     * @param localOperationsHandler the operations handler
     * @return true if local operations have been sent to the handler
     */
    @Override
    public boolean getAndUpdateModifiedItems(Table itemsTable, LocalOperationsHandler localOperationsHandler) {
        boolean invalidate = false;
        String projection[] = { Video.Media.TITLE, Video.Media.SIZE, Video.Media.DATA };
        StringBuilder selection = new StringBuilder();
        long lastTime = configuration.getLastItemModificationDate();
        // First pass finds items modified after they were added and after the last recorded
        // modification date.
        selection.append(Video.Media.DATE_ADDED).append(" < ").append(Video.Media.DATE_MODIFIED).append(" AND ")
                .append(Video.Media.DATE_MODIFIED).append(" > ? AND ")
                .append(Video.Media.DATA).append(" NOT LIKE ?");
        // These args are reused by the second query, which has the same two placeholders in the
        // same order.
        String selectionArgs[] = new String[] { String.valueOf(lastTime), "%" + context.getPackageName() + "%"};
        List<MediaStoreItem> items = getItems(projection, selection.toString(), selectionArgs);
        if (items != null) {
            for (MediaStoreItem item : items) {
                String newPath = item.getItem().get(Video.Media.DATA) ;
                if (newPath != null) {
                    if (!newPath.startsWith("file://")) {
                        newPath = "file://" + newPath;
                    }
                    File file = new File(newPath.substring("file://".length()));
                    // The same file is given as old and new path, because its path itself has not
                    // changed.
                    localOperationsHandler.handleRenameOperation(file, file);
                    invalidate = true;
                }
            }
        }
        
        // Items added after their last modification may have been moved or renamed
        selection = new StringBuilder();
        // Second pass finds items whose added date is later than their modified date.
        selection.append(Video.Media.DATE_ADDED).append(" > ").append(Video.Media.DATE_MODIFIED).append(" AND ")
            .append(Video.Media.DATE_MODIFIED).append(" > ?  AND ")
            .append(Video.Media.DATA).append(" NOT LIKE ?");
        items = getItems(projection, selection.toString(), selectionArgs);
        if (items != null) {
            for (MediaStoreItem item : items) {
                String newPath = item.getItem().get(Video.Media.DATA);
                if (newPath != null) {
                    if (!newPath.startsWith("file://")) {
                        newPath = "file://" + newPath;
                    }
                    File newFile = new File(newPath.substring("file://".length()));
                    //Get the directory and search with the item path
                    newPath = newPath.substring(0, newPath.lastIndexOf("/"));
                    newPath = newPath.substring(newPath.lastIndexOf("/")+1);
                    StringBuilder fileSelection = new StringBuilder();
                    // Single quotes are doubled because the value is inlined in an SQL string
                    // literal.
                    fileSelection.append("item_path")
                        .append(" LIKE '%").append(newPath.replace("'", "''")).append("%'")
                        .append(" AND ").append("size").append(" = ")
                        .append(item.getItem().get(Video.Media.SIZE));
                    File oldFile = getFileBeforeRename(itemsTable, fileSelection.toString());
                    if (oldFile != null) {
                        //We found an item, let's send a rename
                        localOperationsHandler.handleRenameOperation(oldFile, newFile);
                        invalidate = true;
                    }
                }
            }
        }
        // True if at least one rename was sent to the handler.
        return invalidate;
    }
}
