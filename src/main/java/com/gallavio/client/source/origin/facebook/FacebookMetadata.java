/*
 * Keeps Facebook origin details for synced media items in a per-source SQL table, one row per
 * item, linked to the item by metadata_item_id. fillTupleWithJSONOrigin copies the fields of a
 * JSON origin into a row tuple, getItemWithMetadataId fetches a row back by item id, and
 * getMetadataIdsFromList searches album and publisher text to return matching item ids. The table
 * is created once in the constructor. The two query methods shown here open it themselves and
 * close it again in a finally block.
 */
package com.gallavio.client.source.origin.facebook;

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

public class FacebookMetadata implements OriginMetadata {

    public static final String FACEBOOK_PUBLISHER = "facebook_publisher";
    public static final String FACEBOOK_ALBUM = "facebook_album";
    public static final String FACEBOOK_LINK = "facebook_link";
    public static final String FACEBOOK_POSTING_DATE = "facebook_posting_date";
    public static final String FACEBOOK_TAGGED = "facebook_tagged";
    public static final String FACEBOOK_WIDTH = "facebook_width";
    public static final String FACEBOOK_HEIGHT = "facebook_height";

    /**
     * Names must stay in the same order as METADATA_COL_TYPES, entry for entry. Posting date,
     * width, height and tagged are long columns; publisher, album and link are string columns.
     */
    final private static String[] METADATA_COL_NAMES  =
        new String[] {"_id", "metadata_item_id",FACEBOOK_PUBLISHER, FACEBOOK_ALBUM, FACEBOOK_LINK, FACEBOOK_POSTING_DATE,
                FACEBOOK_WIDTH, FACEBOOK_HEIGHT, FACEBOOK_TAGGED};
    // 1 = long column, 0 = string column
    final private static int[] METADATA_COL_TYPES =
        new int[] {1, 1, 0, 0, 0, 1, 1, 1, 1};

    private SQLTable table;

    public FacebookMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
    }

    public FacebookMetadata(String sourceTag) {
        table = (SQLTable)PlatformFactory.createTable(
                getTableName(sourceTag),
                METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
    }

    /**
     * The pictures source keeps the unprefixed name facebook_metadata, and any other tag gets its
     * own table, e.g. tag "videos" gives videos_facebook_metadata.
     */
    private String getTableName(String sourceTag) {
        return "pictures".equals(sourceTag) ?
                "facebook_metadata" :
                sourceTag + "_facebook_metadata";
    }

    @Override
    public SQLTable getTable() {
        return table;
    }

    @Override
    public void fillTupleWithJSONOrigin(Tuple item, MediaJSONObject.JSONOrigin jsonOrigin, Long itemId) {
        // A null origin leaves the tuple untouched. Width and height go through intValue before
        // being boxed as Long, so they fit the long columns.
        if(jsonOrigin != null) {
            item.setField(item.getColIndexOrThrow("metadata_item_id"), itemId);

            item.setField(item.getColIndexOrThrow(FACEBOOK_PUBLISHER), jsonOrigin.getPublisher());
            item.setField(item.getColIndexOrThrow(FACEBOOK_ALBUM), jsonOrigin.getAlbum());
            item.setField(item.getColIndexOrThrow(FACEBOOK_LINK), jsonOrigin.getLink());
            item.setField(item.getColIndexOrThrow(FACEBOOK_POSTING_DATE), jsonOrigin.getPostingDate());
            item.setField(item.getColIndexOrThrow(FACEBOOK_WIDTH), Long.valueOf(jsonOrigin.getWidth().intValue()));
            item.setField(item.getColIndexOrThrow(FACEBOOK_HEIGHT), Long.valueOf(jsonOrigin.getHeight().intValue()));

            // The Boolean is stored as 1 or 0. When the origin has no tagged value, the column
            // keeps whatever the tuple already held.
            if(jsonOrigin.getTagged() != null) {
                boolean tagged = jsonOrigin.getTagged();
                item.setField(item.getColIndexOrThrow(FACEBOOK_TAGGED), tagged ? 1L : 0L);
            }

        }

    }

    @Override
    public Tuple getItemWithMetadataId(Long id) {
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", id,
                                                    getTable());
    }

    /**
     * Runs an unfiltered query and reports whether it yields at least one row. A null table or an
     * IOException gives false, and the table and result are closed either way.
     */
    public boolean doesTableHaveResources() {

        boolean hasElenments = false;
        QueryResult result = null;
        if(table != null) {
            try {
                table.open();
                QueryFilter filter = table.createQueryFilter();
                result = table.query(filter);
                hasElenments = result.hasMoreElements();
            } catch (IOException ioe) {
                //nothing to do here
            } finally {
                try{table.close(); } catch (IOException ioe) {}
                try{result.close(); } catch (Exception e) {}
            }

        }
        return hasElenments;
    }

    public List<Long> getMetadataIdsFromList(String string) {
        List<Long> items = new ArrayList<Long>();
        if(table != null) {
            // An empty table returns an empty list without running the text search.
            if(doesTableHaveResources()) {
                // Wraps the text for a substring match, e.g. "beach" becomes "%beach%" and matches
                // an album named "My beach trip". Any % or _ already in the text acts as a
                // wildcard unless it is escaped with a backslash.
                string = "%" + string + "%";
                QueryResult result = null;
                try {
                    table.open();
                    String sql = FACEBOOK_ALBUM + " LIKE ? ESCAPE '\\' OR " + FACEBOOK_PUBLISHER + " LIKE ? ESCAPE '\\' ";
                    result = table.query(new String[]{"metadata_item_id"}, null, sql, new String[]{string, string},
                            null, null, null, null, null, true);
                    // Only metadata_item_id is selected, so each matching row contributes its
                    // linked item id. A row that matches on both album and publisher still comes
                    // back once, because both tests sit in one WHERE. An IOException keeps the ids
                    // collected so far.
                    while (result.hasMoreElements()) {
                        Tuple t = result.nextElement();
                        items.add(t.getLongField(t.getColIndexOrThrow("metadata_item_id")));
                    }

                } catch (IOException ex) {
                } finally {
                    try{table.close(); } catch (IOException ioe) {}
                    try{result.close(); } catch (Exception e) {}
                }
            }

        }

        return items;

    }

}
