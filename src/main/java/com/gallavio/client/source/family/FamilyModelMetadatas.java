/*
 * Stores the list of family id and name pairs in a local table and reads it back.
 * setFamilyMetadataList replaces the whole contents: it converts each metadata to a tuple, empties
 * the table through reset, then inserts all tuples in one bulk operation. Each public method opens
 * the table itself and closes it in a finally block. Storage errors are logged or printed, not
 * thrown.
 */
package com.gallavio.client.source.family;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyModelMetadatas {
    private static final String TAG_LOG = FamilyModelMetadatas.class.getSimpleName();
    
    /**
     * The family id (family_id)
     */
    public static final String FAMILY_ID = "family_id";
    /**
     * The family name (family_name)
     */
    public static final String FAMILY_NAME = "family_name";

    private static final String[] COL_NAMES = new String[] {
            FAMILY_ID, FAMILY_NAME
    };

    // Column types: family_id is a long, family_name a string
    private static final int[] COL_TYPES = new int[] {
            1, 0
    };
    
    private final SQLTable table;
    
    public FamilyModelMetadatas() {
        table = (SQLTable) PlatformFactory.createTable("family_models_metadata", 
                COL_NAMES, COL_TYPES, 0, false);
    }
    
    public void setFamilyMetadataList(Vector<FamilyModel.FamilyModelMetadata> metadataVector) {
        List<Tuple> tuples = new Vector<Tuple>();
        for (FamilyModel.FamilyModelMetadata metadata : metadataVector) {
            tuples.add(metadataToTuple(metadata));
        }
        setMetadataTuples(tuples);
    }
    
    /**
     * Reads every row in query order. An IOException is printed and the rows read before it are
     * returned, so the result is never null, only possibly empty.
     */
    public Vector<FamilyModel.FamilyModelMetadata> getFamilyMetadataList() {
        Vector<FamilyModel.FamilyModelMetadata> result = new Vector<FamilyModel.FamilyModelMetadata>();
        try {
            table.open();
            QueryResult ticketsQuery = table.query();
            try {
                while (ticketsQuery.hasMoreElements()) {
                    Tuple t = ticketsQuery.nextElement();
                    result.add(tupleToMetadata(t));
                }
            } finally {
                // The query result is closed before the table, in its own finally block, even when
                // converting a row throws.
                ticketsQuery.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }
        return result;
    }
    
    /**
     * Removes all rows. A failure is logged and not rethrown, so callers cannot tell whether the
     * table was emptied.
     */
    public void reset() {
        try {
            try {
                table.open();
                table.reset();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to reset family model metadata table", ex);
            }
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }

    }
    
    private void setMetadataTuples(List<Tuple> tuples) {
        // reset opens and closes the table itself, which is why the table is opened again below.
        // If the inserts then fail, the error is only logged and the table keeps whatever reset
        // left.
        reset();
        
        try {
            try {
                table.open();
                Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>(tuples.size());
                for (Tuple tuple : tuples) {
                    // 0 is the insert operation
                    Table.BulkOperation op = table.new BulkOperation(0, tuple);
                    ops.add(op);
                }

                table.bulkOperations(ops);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to set new family metadata", ex);
            }
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }
    
    private FamilyModel.FamilyModelMetadata tupleToMetadata(Tuple t) {
        long id = t.getLongField(t.getColIndexOrThrow(FAMILY_ID));
        String name = t.getStringField(t.getColIndexOrThrow(FAMILY_NAME));
        
        return new FamilyModel.FamilyModelMetadata(id, name);
    }
    
    private Tuple metadataToTuple(FamilyModel.FamilyModelMetadata metadata) {
        // The id goes to createNewRow and only the name is set as a field, so family_id serves as
        // the row key.
        Tuple result = table.createNewRow(metadata.getId());
        result.setField(result.getColIndexOrThrow(FAMILY_NAME), metadata.getName());
        return result;
    }
}
