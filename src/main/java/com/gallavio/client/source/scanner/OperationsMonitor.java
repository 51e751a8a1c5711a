package com.gallavio.client.source.scanner;

/**
 * Keeps track of the items of each source that have an operation (e.g. a download) scheduled or
 * running.
 */
public interface OperationsMonitor {

    /**
     * Marks the item of the source as having an operation.
     */
    void addToOperationList(Integer sourceId, Long itemId);

    /**
     * Marks the operation of the item of the source as ended.
     */
    void removeFromOperationList(Integer sourceId, Long itemId);

    /**
     * Returns the number of items with an operation, over all sources.
     */
    int getTotalNumberOfOperations();

    /**
     * Returns true when the item of the source has an operation.
     */
    boolean isItemScheduleToPreformOperation(Integer sourceId, Long itemId);
}
