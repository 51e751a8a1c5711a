package com.gallavio.sync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The outcome of the sync of a source: the status code (128 success; 129 not authorized, 130 user
 * disabled, 131 no connection, 149 generic error, 153 server full, 154 device full, 155 not
 * supported, 157 payment required, 158 local storage error) and the items received and sent.
 */
public class SyncReport {

    private final String sourceName;
    private int statusCode = 128;
    private final Vector<String> receivedItemsIds = new Vector<String>();
    private int receivedNew;
    private int receivedUpdated;
    private int receivedDeleted;
    private int sentItems;
    private int sentFailed;

    public SyncReport(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Counts an item received from the server and applied with the given status.
     */
    public void addReceivedItem(String key, char state, int status) {
        if (status == 0 && key != null) {
            receivedItemsIds.addElement(key);
        }
        if (state == SyncItem.STATE_NEW) {
            receivedNew++;
        } else if (state == SyncItem.STATE_UPDATED) {
            receivedUpdated++;
        } else {
            receivedDeleted++;
        }
    }

    /**
     * Counts an item sent to the server with the given status.
     */
    public void addSentItem(String key, int status) {
        sentItems++;
        if (status != 0) {
            sentFailed++;
        }
    }

    /**
     * The keys of the items received and applied successfully.
     */
    public Enumeration<String> getReceivedItemsIds() {
        return receivedItemsIds.elements();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("\n==================================================================\n");
        res.append("| Synchronization report for\n");
        res.append("| Local URI: ").append(sourceName).append("\n");
        res.append("| Status code: ").append(statusCode).append("\n");
        res.append("| Received: ").append(receivedNew).append(" new, ").append(receivedUpdated)
           .append(" updated, ").append(receivedDeleted).append(" deleted\n");
        res.append("| Sent: ").append(sentItems).append(" (").append(sentFailed).append(" failed)\n");
        return res.toString();
    }
}
