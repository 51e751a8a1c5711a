package com.gallavio.android.mediatype.picture;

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

/**
 * Media Content Resolver for recently captured pictures
 *
 */
public class PictureMediaTypeContentResolver extends AndroidMediaTypeContentResolver {

    public PictureMediaTypeContentResolver(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getUris() {
        return AndroidMediaContentResolver.getPicturesUris();
    }

    /**
     * The provider row is matched on exact size and a title prefix. Sorting by DATA keeps the row
     * order stable between queries.
     */
    @Override
    public String getItemPathFromMediaProvider(Tuple item) {

        String[] projection = new String[]{MediaStore.MediaColumns.DATA};

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(MediaStore.MediaColumns.SIZE).append(" == ? AND ")
                .append(MediaStore.MediaColumns.TITLE).append(" LIKE ?");

        String itemName = item.getStringField(item.getColIndexOrThrow("name"));
        // Only the last extension is cut, so "a.b.jpg" becomes the pattern "a.b%".
        if (itemName.contains(".")) {
            itemName = itemName.substring(0, itemName.lastIndexOf("."));
        }
        itemName += "%";
        String[] selectionArgs = new String[]{ String.valueOf(item.getLongField(item.getColIndexOrThrow("size"))), itemName};
        String sortOrder = MediaStore.MediaColumns.DATA;

        return getRemoteStatus(projection, selectionBuilder.toString(), selectionArgs, sortOrder);
    }

    /**
     * Check if the recently picture captured has been modified by gallery apps
     * In that case update the item accordingly
     * @param table
     * @param localOperationsHandler
     * @return true if has been modifications
     */
    @Override
    public boolean getAndUpdateModifiedItems(Table table, LocalOperationsHandler localOperationsHandler) {

        boolean modifications = false;
        String[] projection = new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATA
        };

        // Search for all the items where date_added is less than date_modifed and where _data field doesn't contains the package name
        // In the last condition we filter out files inserted by our app
        StringBuilder itemsSelectionBuilder = new StringBuilder();
        itemsSelectionBuilder.append(MediaStore.MediaColumns.DATE_ADDED).append(" < ").append(MediaStore.MediaColumns.DATE_MODIFIED)
                .append(" AND ")
                .append(MediaStore.MediaColumns.DATE_MODIFIED).append(" > ? AND ")
                .append(MediaStore.MediaColumns.DATA).append(" NOT LIKE ?");

        // Both queries reuse these arguments, so both selections must keep the same placeholder
        // order: date first, then path.
        String[] itemsSelectionArgs = new String[] {
                String.valueOf(configuration.getLastItemModificationDate()),
                "%" + context.getPackageName() + "%"
        };

        // first case: with date_added < date_modified we can have image already modified by some gallery app
        List<MediaStoreItem> items = getItems(projection, itemsSelectionBuilder.toString(), itemsSelectionArgs);
        if (items != null) {
            for (MediaStoreItem item : items) {

                String itemPath = item.getItem().get(MediaStore.MediaColumns.DATA);
                if (itemPath != null) {
                    if (!itemPath.startsWith("file://")) {
                        itemPath = "file://" + itemPath;
                    }

                    File file = new File(itemPath.substring("file://".length()));
                    // The same file is passed as both source and target of the rename.
                    localOperationsHandler.handleRenameOperation(file, file);
                    modifications = true;
                }
            }
        }

        // second case (date_added > date_modified): we can have a file generated from a gallery app after the edits
        // and to consider it as the second field of the rename operation we have to search for the original,
        // by matching the parent folder name and the size
        itemsSelectionBuilder = new StringBuilder();
        itemsSelectionBuilder.append(MediaStore.MediaColumns.DATE_ADDED).append(" > ").append(MediaStore.MediaColumns.DATE_MODIFIED)
                .append(" AND ")
                .append(MediaStore.MediaColumns.DATE_MODIFIED).append(" > ?  AND ")
                .append(MediaStore.MediaColumns.DATA).append(" NOT LIKE ?");
        // Files added after their last modification are looked up against the originals already
        // stored in the table.
        items = getItems(projection, itemsSelectionBuilder.toString(), itemsSelectionArgs);
        if (items != null) {
            for (MediaStoreItem item : items) {

                String itemPath = item.getItem().get(MediaStore.MediaColumns.DATA);
                if (itemPath != null) {
                    if (!itemPath.startsWith("file://")) {
                        itemPath = "file://" + itemPath;
                    }

                    File file = new File(itemPath.substring("file://".length()));
                    itemPath = itemPath.substring(0, itemPath.lastIndexOf("/"));
                    itemPath = itemPath.substring(itemPath.lastIndexOf("/") + 1);
                    // Escape quotes, the folder name goes into a SQL string literal
                    itemPath = itemPath.replace("'", "''");
                    StringBuilder originalItemSelectionBuilder = new StringBuilder();

                    // The folder name is matched as a substring of item_path, and the size must be
                    // equal to the new file's size.
                    originalItemSelectionBuilder.append("item_path").append(" LIKE '%").append(itemPath).append("%'")
                            .append(" AND ")
                            .append("size").append(" = ").append(item.getItem().get(MediaStore.MediaColumns.SIZE));

                    File originalFile = getFileBeforeRename(table, originalItemSelectionBuilder.toString());
                    // When no original matches, the new file produces no rename and does not count
                    // as a modification.
                    if (originalFile != null) {
                        localOperationsHandler.handleRenameOperation(originalFile, file);
                        modifications = true;
                    }
                }
            }
        }

        return modifications;
    }
}
