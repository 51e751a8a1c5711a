package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

/**
 * Bus notification for one change to the metadata table of a refreshable plugin. The caller may
 * give the tuple or the key; the missing one is derived on demand.
 */
public class MetadataBusMessage extends BusMessage implements CommonBusMessage {

    private static final String TAG_LOG = MetadataBusMessage.class.getSimpleName();

    private final Table table;
    private final RefreshablePlugin refreshablePlugin;
    private final int action;
    private Tuple tuple;
    private Object key;

    /**
     * @param table the metadata table changed
     * @param refreshablePlugin the plugin the table belongs to
     * @param action 0 insert, 1 update, 2 delete, 3 reset
     * @param tuple the row (insert and update), or null
     * @param key the row key (delete), or null
     */
    public MetadataBusMessage(Table table, RefreshablePlugin refreshablePlugin, int action,
            Tuple tuple, Object key) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
        this.action = action;
        this.tuple = tuple;
        this.key = key;
    }

    public Table getTable() {
        return table;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public int getAction() {
        return action;
    }

    /**
     * The key given, else the key of the tuple; null for a reset.
     */
    @Override
    public Object getKey() {
        if (key == null && tuple != null) {
            key = tuple.getKey();
        }
        return key;
    }

    /**
     * The tuple given, else the row read by key (and kept). Null when neither is known or the
     * row is gone.
     */
    @Override
    public Tuple getTuple() {
        if (tuple == null && key != null && table != null) {
            QueryResult result = null;
            try {
                table.open();
                result = table.query(table.createQueryFilter(key));
                if (result.hasMoreElements()) {
                    tuple = result.nextElement();
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot retrieve tuple using key", e);
            } finally {
                if (result != null) {
                    result.close();
                }
                try {
                    table.close();
                } catch (IOException f) {}
            }
        }
        return tuple;
    }
}
