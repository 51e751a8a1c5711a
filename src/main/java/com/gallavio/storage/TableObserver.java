package com.gallavio.storage;

import java.util.List;

/**
 * Told by a table of each change made to it.
 */
public interface TableObserver {

    void tupleInserted(Tuple tuple);

    /**
     * @param tuple the tuple written, holding the key and the updated fields
     */
    void tupleUpdated(Tuple tuple);

    void tupleDeleted(Object key);

    /**
     * All the rows were removed.
     */
    void tableReset();

    void tableDropped();

    /**
     * A set of bulk operations was applied, in this order.
     */
    void operationsPerformed(List<Table.BulkOperation> operations);
}
