/*
 * Forwards every kind of change the observed table reports (insert, update, delete, reset, drop or
 * bulk operations) as a LabelMembershipBusMessage on BusService, without saying which rows
 * changed.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusService;

import java.util.List;

/**
 * Proxy to notify when there is any change on the LabelMembership table.
 */
public class LabelMembershipBusProxy implements TableObserver {

    @Override
    public void tupleInserted(Tuple tuple) {
        sendLabelMembershipBusMessage();
    }

    @Override
    public void tupleUpdated(Tuple tuple) {
        sendLabelMembershipBusMessage();
    }

    @Override
    public void tupleDeleted(Object key) {
        sendLabelMembershipBusMessage();
    }

    @Override
    public void tableReset() {
        sendLabelMembershipBusMessage();
    }

    @Override
    public void tableDropped() {
        sendLabelMembershipBusMessage();
    }

    @Override
    public void operationsPerformed(List<Table.BulkOperation> operations) {
        sendLabelMembershipBusMessage();
    }

    /**
     * A fresh message is sent per callback, so a bulk operation produces a single message, not one
     * per row.
     */
    private void sendLabelMembershipBusMessage() {
        LabelMembershipBusMessage labelMembershipBusMessage = new LabelMembershipBusMessage();
        BusService.sendMessage(labelMembershipBusMessage);
    }
}
