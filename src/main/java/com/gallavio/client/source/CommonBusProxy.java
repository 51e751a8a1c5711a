/*
 * Relays changes on one table to the bus on behalf of the plugin that owns that table. Each
 * observer callback turns its event into a numeric kind (0 insert, 1 update, 2 delete, 3 reset)
 * and asks getBusMessage to build the message. operationsPerformed replays a bulk batch through
 * the same single-row callbacks, in list order. The base getBusMessage returns null and getTagLog
 * returns this class's tag; subclasses override them.
 */
package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.util.List;

/**
 *
 *  This class is a table observer: for every insert, update, delete and reset
 *  event a message is posted on the bus. The message is built by getBusMessage,
 *  which subclasses provide for each source plugin.
 *
 */
public class CommonBusProxy implements  TableObserver {

    private static final String TAG_LOG = CommonBusProxy.class.getSimpleName();

    /**
     * Both fields are passed unchanged to every getBusMessage call, so a subclass can tell which
     * plugin and table the event came from.
     */
    protected RefreshablePlugin refreshablePlugin = null;
    protected Table table = null;

    public CommonBusProxy(RefreshablePlugin sourcePlugin, Table table) {
        refreshablePlugin = sourcePlugin;
        this.table = table;
    }

    @Override
    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(getTagLog(), "Tuple inserted");
        }
        CommonBusMessage msg = getBusMessage(refreshablePlugin, table, 0, tuple, null);
        BusService.sendMessage((BusMessage) msg);
    }

    @Override
    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(getTagLog(), "Tuple updated");
        }
        CommonBusMessage msg = getBusMessage(refreshablePlugin, table, 1, tuple, null);
        BusService.sendMessage((BusMessage) msg);
    }

    @Override
    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(getTagLog(), "Tuple deleted");
        }
        // A delete carries only the key, since the row is gone; inserts and updates pass the tuple
        // with a null key, and a reset passes neither.
        CommonBusMessage msg = getBusMessage(refreshablePlugin, table, 2, null, key);
        BusService.sendMessage((BusMessage) msg);
    }

    @Override
    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(getTagLog(), "Table reset");
        }
        CommonBusMessage msg = getBusMessage(refreshablePlugin, table, 3, null, null);
        BusService.sendMessage((BusMessage) msg);
    }

    @Override
    public void tableDropped() {
        // No bus message for a dropped table
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(getTagLog(), "Table dropped");
        }
    }

    @Override
    public void operationsPerformed(List<Table.BulkOperation> list) {
        // Operation types use the same codes as the message kinds above; any other type, including
        // a reset code of 3, is ignored here.
        for (Table.BulkOperation o : list) {
            switch (o.getType()) {
                case 0: {
                    tupleInserted(o.getTuple());
                    break;
                }
                case 1: {
                    tupleUpdated(o.getTuple());
                    break;
                }
                case 2: {
                    tupleDeleted(o.getDeleteKey());
                    break;
                }
            }
        }
    }

    protected String getTagLog() {
        return TAG_LOG;
    }

    /**
     * id is the event kind listed above, tuple is set for inserts and updates, and obj holds the
     * delete key; the returned value is sent to BusService unchanged.
     */
    protected CommonBusMessage getBusMessage(RefreshablePlugin refreshablePlugin, Table table, int id, Tuple tuple, Object obj) {
        return null;
    }
}
