package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * A bus message about one change to a table row. The action is 0 for insert, 1 for update, 2 for
 * delete and 3 for reset.
 */
public interface CommonBusMessage {

    /**
     * Returns the action (0 insert, 1 update, 2 delete, 3 reset)
     */
    public int getAction();

    /**
     * Returns the key of the row concerned
     */
    public Object getKey();

    /**
     * Returns the row concerned, or null when there is none (e.g. after a delete)
     */
    public Tuple getTuple();
}
