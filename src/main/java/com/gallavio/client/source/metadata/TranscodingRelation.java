package com.gallavio.client.source.metadata;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * This class represents the relation between SQLite Source data entity and its Transcoding status entity.
 *
 */
public class TranscodingRelation {
    
    public static final String TRANSCODING_TABLE_NAME = "transcoding_relation";
    
    public static final String TRANSCODING_RELATION_ID = "_id";
    public static final String TRANSCODING_ITEM_GUID = "guid";
    public static final String TRANSCODING_STATUS = "transcodingstatus";
    
    
    private static final String TAG_LOG = TranscodingRelation.class.getSimpleName();
    
    /**
     * Metadata columns definition
     */
    protected static final String[] COL_NAMES = {
        TRANSCODING_RELATION_ID,      // _id
        TRANSCODING_ITEM_GUID,        // guid of the item
        TRANSCODING_STATUS,          // transcoding status
    };
    
    /**
     * This array is parallel to COL_NAMES, so both must keep the same length and order.
     */
    protected static final int[] COL_TYPES = {
        1,           // _id
        0,           // guid
        0            // transcoding status
    };
    
    private Table table;
    
    public TranscodingRelation() {
        table = PlatformFactory.createTable(TRANSCODING_TABLE_NAME, COL_NAMES, COL_TYPES, 0, true);
    }

    /**
     * Returns the table on which the transcoding information is stored
     */
    public Table getTable() {
        return table;
    }
    
    /**
     * The status of the item transcoding given the guid of the item
     */
    public String getTranscodingStatusForGuid(final String itemGuid) {
        // Returns null when the guid is null, when no row matches, or when the lookup fails with
        // an IOException.
        Tuple tuple = getTranscodingTupleForGuid(itemGuid);
        String toRet = null;
        if(tuple != null) {
            toRet = tuple.getStringField(table.getColIndexOrThrow(TRANSCODING_STATUS));
        }
        return toRet;
    }
    
    /**
     * the whole transcoding tuple for the given guid
     */
    public Tuple getTranscodingTupleForGuid(final String itemGuid) {
        if(itemGuid == null) {
            return null;
        }
        Tuple tuple = null;
        QueryFilter qf = table.createQueryFilter();
        // Filters on the guid column. Only the first matching row is used, so any duplicate rows
        // for a guid are ignored.
        qf.setValueFilter(table.getColIndexOrThrow(TRANSCODING_ITEM_GUID), true, 6, itemGuid);
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query(qf);
            if(qr.hasMoreElements()) {
                tuple = qr.nextElement();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            // The result is closed before the table. A failed close is printed and not rethrown,
            // so the tuple found so far is still returned.
            if(qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tuple;
    }
    
    /**
     * This will either create a new transcoding information or update the current one for the given guid.
     * All this info will be stored in the table.
     */
    public boolean createOrUpdateTranscodingStatus(final String itemGuid, final String transcodingStatus) {
        boolean success = false;
        if(itemGuid == null) {
            return false;
        }
        // A lookup that fails with an IOException also returns null, so it takes the create path.
        Tuple transTuple = getTranscodingTupleForGuid(itemGuid);
        if(transTuple == null) {
            // We didn't find any record for this guid, so we create one
            success = createTranscoding(itemGuid, transcodingStatus);
        } else {
            // There is already a transcoding relation for this guid, so we update it
            success = updateTranscoding(transTuple, transcodingStatus);
        }
        return success;
    }
    
    private boolean updateTranscoding(final Tuple transcodingTuple, final String transcodingStatus) {
        boolean success = false;
        // The tuple comes from the lookup query, so it keeps its _id and guid. Only the status
        // field changes.
        transcodingTuple.setField(transcodingTuple.getColIndexOrThrow(TRANSCODING_STATUS), transcodingStatus);
        Exception ex = updateOrCreateTupleOnTable(transcodingTuple, false);
        if(ex != null) {
            Log.error(TAG_LOG, "Failed to update transcoding tuple", ex);
        } else {
            success = true;
        }
        return success;
    }
    
    private boolean createTranscoding(final String itemGuid, final String transcodingStatus) {
        boolean success = true;
        // The _id is left unset here. Only guid and status are filled before the insert.
        Tuple transRel = table.createNewRow();
        transRel.setField(transRel.getColIndexOrThrow(TRANSCODING_ITEM_GUID), itemGuid);
        transRel.setField(transRel.getColIndexOrThrow(TRANSCODING_STATUS), transcodingStatus);
        Exception ex = updateOrCreateTupleOnTable(transRel, true);
        if(ex != null) {
            Log.error(TAG_LOG, "Failed to create new transcoding tuple", ex);
            success = false;
        }
        return success;
    }

    /**
     * Returns the caught exception instead of throwing it. Null means the insert or update
     * succeeded. Only IOException and ConstraintViolationException are caught.
     */
    private Exception updateOrCreateTupleOnTable(final Tuple transcodingTuple, boolean create) {
        Exception e = null;
        try {
            table.open();
            if(create) {
                table.insert(transcodingTuple);
            } else {
                table.update(transcodingTuple);
            }
        } catch (IOException ie) {
            e = ie;
        } catch (Table.ConstraintViolationException ce) {
            e = ce;
        } finally {
            try {
                table.close();
            } catch (IOException closeEx) {
                if(e == null) {
                    e = closeEx;
                }
            }
        }
        return e;
    }
}
