package com.gallavio.client.source.origin;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.List;

/**
 * Observer of a source's metadata table that keeps an origin metadata table in step with it:
 * when an item is deleted its origin row is deleted, when the metadata table is reset the origin
 * table is reset.
 */
public class OriginMetadataDeletionProxy implements TableObserver {

    private static final String TAG_LOG = OriginMetadataDeletionProxy.class.getSimpleName();

    private final OriginMetadata originMetadata;

    public OriginMetadataDeletionProxy(OriginMetadata originMetadata) {
        this.originMetadata = originMetadata;
    }

    @Override
    public void tupleInserted(Tuple tuple) {
    }

    @Override
    public void tupleUpdated(Tuple tuple) {
    }

    @Override
    public void tupleDeleted(Object key) {
        deleteOriginOfItem(key);
    }

    @Override
    public void tableReset() {
        Table table = originMetadata.getTable();
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot reset origin table " + table.getName(), ex);
        } finally {
            try {
                table.close();
            } catch (Exception e) {}
        }
    }

    @Override
    public void tableDropped() {
    }

    @Override
    public void operationsPerformed(List<Table.BulkOperation> operations) {
        for (Table.BulkOperation op : operations) {
            if (op.getType() == 2) {
                deleteOriginOfItem(op.getDeleteKey());
            }
        }
    }

    /**
     * Deletes the origin row pointing at the item, if there is one.
     */
    private void deleteOriginOfItem(Object itemKey) {
        if (!(itemKey instanceof Long)) {
            return;
        }
        Tuple originItem = originMetadata.getItemWithMetadataId((Long) itemKey);
        if (originItem == null) {
            return;
        }
        Table table = originMetadata.getTable();
        try {
            table.open();
            table.delete(originItem.getKey());
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot delete origin metadata of item " + itemKey, ex);
        } finally {
            try {
                table.close();
            } catch (Exception e) {}
        }
    }
}
