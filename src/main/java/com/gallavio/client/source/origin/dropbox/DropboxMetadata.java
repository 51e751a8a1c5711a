/*
 * Keeps Dropbox-specific data for media items in a per-source table, one row per item, linked to
 * the item by metadata_item_id. fillTupleWithJSONOrigin copies link and path from a sync JSON
 * origin into a row, and getItemWithMetadataId reads that row back. getMetadataIdsFromList finds
 * the item ids whose Dropbox path contains a folder string. The two query methods open the table
 * themselves and close it in a finally block.
 */
package com.gallavio.client.source.origin.dropbox;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxMetadata implements OriginMetadata {

    public static final String DROPBOX_LINK = "dropbox_link";
    /**
     * Used both as a column name and as the key of the path entry in item info lists.
     */
    public static final String DROPBOX_PATH = "dropbox_path";

    /**
     * Must stay aligned by index with METADATA_COL_TYPES below.
     */
    private static final String[] METADATA_COL_NAMES = {
            "_id", "metadata_item_id", "dropbox_path", "dropbox_link"};

    // Column types: the two id columns are numeric, path and link are strings
    private static final int[] METADATA_COL_TYPES = {1, 1, 0, 0};

    private SQLTable table;

    public DropboxMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
    }

    /**
     * The table name is the source tag plus "_dropbox_metadata", so each source gets its own
     * table; for example, the tag "pictures" gives "pictures_dropbox_metadata".
     */
    public DropboxMetadata(String sourceTag) {
        table = (SQLTable) PlatformFactory.createTable(
                sourceTag + "_dropbox_metadata",
                METADATA_COL_NAMES,
                METADATA_COL_TYPES,
                0,
                true);
    }

    @Override
    public SQLTable getTable() {
        return table;
    }

    @Override
    public void fillTupleWithJSONOrigin(Tuple item, MediaJSONObject.JSONOrigin jsonOrigin, Long id) {
        // A null origin leaves the tuple untouched. Otherwise the id goes to metadata_item_id, not
        // to _id.
        if(jsonOrigin != null) {
            int metadataItemIdColIndex = item.getColIndexOrThrow("metadata_item_id");
            item.setField(metadataItemIdColIndex, id);

            int dropboxLinkColIndex = item.getColIndexOrThrow(DROPBOX_LINK);
            item.setField(dropboxLinkColIndex, jsonOrigin.getLink());

            int dropboxPathColIndex = item.getColIndexOrThrow(DROPBOX_PATH);
            item.setField(dropboxPathColIndex, jsonOrigin.getPath());
        }
    }

    @Override
    public Tuple getItemWithMetadataId(Long id) {
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", id, getTable());
    }

    public boolean doesTableHaveResources() {
        // True only when an unfiltered query returns at least one row. A missing table or an
        // IOException gives false.
        if(table == null) {
            return false;
        }
        boolean res = false;

        QueryResult result = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            result = table.query(filter);

            res = result.hasMoreElements();
        }catch(IOException ioe) {
            // Doing nothing.
        }finally {
            try {
                table.close();
            } catch (IOException e) {
                // Do nothing in this case
            }

            // If open or query failed, result is still null here and this call throws, which the
            // catch absorbs.
            try {
                result.close();
            } catch (Exception e) {
                // Do nothing in this case
            }

        }
        return res;
    }

    public List<Long> getMetadataIdsFromList(String folder) {
        List<Long> res = new ArrayList<Long>();

        // This check opens and closes the table on its own before the query below opens it again.
        if(table == null || !doesTableHaveResources()) {
            return res;
        }

        // The % wildcards let the folder match anywhere in the path: "Photos" becomes "%Photos%",
        // which matches both "/Photos/a.jpg" and "/Old/MyPhotos2/b.jpg".
        String value = "%" + folder + "%";

        QueryResult result = null;
        try {
            table.open();

            String filters = DROPBOX_PATH + " LIKE ? ESCAPE '\\' ";
            result = table.query(
                    new String[] {
                            "metadata_item_id"
                    },
                    null,
                    filters,
                    new String[] {
                            value
                    }, null, null, null, null, null, true);

            // If an IOException stops this loop, the method returns the ids collected so far.
            while(result.hasMoreElements()) {
                Tuple item = result.nextElement();
                int colIndex = item.getColIndexOrThrow("metadata_item_id");

                res.add(item.getLongField(colIndex));
            }
        }catch(IOException e) {
            // Doing nothing
        }finally {
            try {
                table.close();
            } catch (IOException e) {
                // Do nothing in this case
            }

            try {
                result.close();
            } catch (Exception e) {
                // Do nothing in this case
            }
        }
        return res;
    }

}
