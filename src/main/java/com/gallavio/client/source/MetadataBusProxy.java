/*
 * Turns a batch of table changes into bus messages. Each bulk operation becomes one
 * MetadataBusMessage carrying the same type code, and the whole batch is sent as a single
 * MetadataMultipleOperationsBusMessage.
 */
package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * A proxy class that sends the bus messages notifying the changes done
 * to the items of the metadata table.
 */
public class MetadataBusProxy extends CommonBusProxy {

    private static final String TAG_LOG = MetadataBusProxy.class.getSimpleName();

    public MetadataBusProxy(RefreshablePlugin refreshablePlugin, Table t) {
        super(refreshablePlugin, t);
    }

    public void operationsPerformed(List<Table.BulkOperation> listOfOperations) {
        List<MetadataBusMessage> listOfBusMessages = new ArrayList<MetadataBusMessage>();
        for (Table.BulkOperation bo : listOfOperations) {
            final Tuple tuple  = bo.getTuple();
            final Object key = bo.getDeleteKey();
            // Types 0 and 1 carry the tuple and no key; type 2 carries the delete key and no
            // tuple. Any other type is dropped without a message.
            switch (bo.getType()) {
                case 0: {
                    listOfBusMessages.add(new MetadataBusMessage(table,refreshablePlugin,0, tuple, null));
                    break;
                }
                case 1: {
                    listOfBusMessages.add(new MetadataBusMessage(table,refreshablePlugin,1, tuple, null));
                    break;
                }
                case 2: {
                    listOfBusMessages.add(new MetadataBusMessage(table,refreshablePlugin,2, null,key));
                    break;
                }
            }
        }
        // A batch that is empty, or whose operations were all skipped, sends nothing.
        if (listOfBusMessages.size() > 0) {
            Bus.getInstance().sendMessage(new MetadataMultipleOperationsBusMessage(this.table, refreshablePlugin, listOfBusMessages));
        }
    }

    @Override
    protected String getTagLog() {
        return TAG_LOG;
    }

    /**
     * Overrides the CommonBusProxy hook to return a MetadataBusMessage, passing the same arguments
     * in that constructor's order.
     */
    @Override
    protected CommonBusMessage getBusMessage(RefreshablePlugin refreshablePlugin,
                                             Table t, int busOp, Tuple tuple, Object key) {
        return new MetadataBusMessage(t,refreshablePlugin,busOp, tuple, key);
    }
}
