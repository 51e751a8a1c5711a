/*
 * Stores Gmail origin details (sender, subject and email date) for synced items in a per-source
 * SQL table, linked to items by metadata_item_id. fillTupleWithJSONOrigin writes a JSON origin
 * into a row tuple, getItemWithMetadataId reads a row back, and getMetadataIdsFromList returns the
 * ids of items whose sender or subject contains a given text. The table is created once in the
 * constructor, and the search opens it and closes it again in a finally block.
 */
package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GmailMetadata implements OriginMetadata {

    public static final String GMAIL_EMAIL_SENDER = "gmail_email_sender";
    public static final String GMAIL_EMAIL_SUBJECT = "gmail_email_subject";
    public static final String GMAIL_EMAIL_DATE = "gmail_email_date";
    private final String TAG_LOG = GmailMetadata.class.getSimpleName(); 

    final private static String[] METADATA_COL_NAMES  =
        new String[] {"_id", "metadata_item_id", GMAIL_EMAIL_SENDER, GMAIL_EMAIL_SUBJECT, GMAIL_EMAIL_DATE};
    // 1 = long column, 0 = string column
    final private static int[] METADATA_COL_TYPES =
        new int[] {1, 1, 0, 0, 1};

    private SQLTable table;

    /**
     * Every source tag is used as a prefix with no special case, e.g. "pictures" gives
     * pictures_gmail_metadata.
     */
    public GmailMetadata(String sourceTag) {
        table = (SQLTable)PlatformFactory.createTable(
                sourceTag + "_gmail_metadata",
                METADATA_COL_NAMES,
                METADATA_COL_TYPES, 0, true);
        
    }

    public GmailMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
    }

    @Override
    public SQLTable getTable() {
        return table;
    }

    @Override
    public void fillTupleWithJSONOrigin(Tuple item, MediaJSONObject.JSONOrigin jsonOrigin, Long itemId) {
        if(jsonOrigin != null) {
            if(jsonOrigin != null) {
                item.setField(item.getColIndexOrThrow("metadata_item_id"), itemId);
                item.setField(item.getColIndexOrThrow(GMAIL_EMAIL_SENDER), jsonOrigin.getEmailSender());
                item.setField(item.getColIndexOrThrow(GMAIL_EMAIL_SUBJECT), jsonOrigin.getEmailSubject());
                // The email date column is filled from the origin's posting date value.
                item.setField(item.getColIndexOrThrow(GMAIL_EMAIL_DATE), jsonOrigin.getPostingDate());
            }
        }
    }

    @Override
    public Tuple getItemWithMetadataId(Long id) {
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", id,
                                                    getTable());
    }

    /**
     * Returns the linked item ids of rows whose sender or subject contains the text, e.g.
     * "invoice" becomes "%invoice%". There is no empty-table pre-check here. Any exception is
     * logged and yields the ids collected so far.
     */
    public List<Long> getMetadataIdsFromList(String string) {
        List<Long> items = new ArrayList<Long>();
        if(table != null) {
            string = "%" + string + "%";
            QueryResult result = null;
            try {
                table.open();

                String sql = GMAIL_EMAIL_SENDER + " LIKE ? ESCAPE '\\' OR " + GMAIL_EMAIL_SUBJECT + " LIKE ? ESCAPE '\\' ";
                result = table.query(new String[]{"metadata_item_id"}, null, sql, new String[]{string, string},
                        null, null, null, null, null, true);
                while (result.hasMoreElements()) {
                    Tuple t = result.nextElement();
                    items.add(t.getLongField(t.getColIndexOrThrow("metadata_item_id")));
                }

            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to compute metadata ids", ex);
            } finally {
                // result stays null if the open or the query fails, so it is closed only when set,
                // and before the table.
                if(result != null) {
                    try{result.close(); } catch (Exception e) {}
                }
                try{table.close(); } catch (Exception e) {}
            }
        }
        return items;
    }

}
