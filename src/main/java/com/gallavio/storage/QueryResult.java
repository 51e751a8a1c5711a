package com.gallavio.storage;

/**
 * The rows returned by a query, read one after the other.
 */
public interface QueryResult {

    boolean hasMoreElements();

    /**
     * @return the next row
     */
    Tuple nextElement();

    /**
     * @return the number of rows
     */
    int getCount();

    /**
     * Releases the result. It cannot be read afterwards.
     */
    void close();
}
