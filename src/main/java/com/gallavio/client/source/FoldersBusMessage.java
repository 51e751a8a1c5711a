/*
 * A bus message for one change to a table row: an action code plus the row, its key, or both.
 * Whichever part is missing is fetched lazily on first access and cached for later calls.
 */
package com.gallavio.client.source;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

public class FoldersBusMessage extends BusMessage implements CommonBusMessage {

    private static final String TAG_LOG = FoldersBusMessage.class.getSimpleName();

    private Table table;
    private int action;
    private Tuple tuple;
    private Object key;

    /**
     * Either tuple or key may be null: getKey needs a tuple when key is null, and getTuple needs a
     * key when tuple is null.
     */
    public FoldersBusMessage(Table table, int action, Tuple tuple, Object key) {
        this.table = table;
        this.action = action;
        this.tuple  = tuple;
        this.key    = key;
    }

    @Override
    public int getAction() {
        return action;
    }
    
    public Table getTable() {
        return table;
    }
    
    @Override
    public Object getKey() {
        // Derived from the tuple once, then cached.
        if (key == null) {
            key = tuple.getKey();
        }
        return key;
    }
    
    @Override
    public Tuple getTuple() {
        // Loads the row by key once. On IOException tuple stays null, so a later call tries again.
        if (tuple == null) {
            QueryResult result = null;
            try {
                table.open();
                result = table.query(table.createQueryFilter(key));
                tuple = result.nextElement();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot retrieve tuple using key", e);
            } finally {
                try {
                    table.close();
                } catch (IOException f) {}
                if (result != null) {
                    result.close();
                }
            }
        }
        return tuple;
    }
}
