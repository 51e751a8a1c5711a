/*
 * Stands in as a QueryResult with no rows: iteration ends at once, both navigation methods return
 * null, the count is zero, and close and rewind do nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

public class EmptyQueryResult implements QueryResult {
    
    public boolean hasMoreElements() {
        return false;
    }

    public Tuple nextElement() {
        return null;
    }

    public Tuple previousElement() {
        return null;
    }

    public int getCount() {
        return 0;
    }

    public void close() {
    }

    public void rewind() {
    }

}
