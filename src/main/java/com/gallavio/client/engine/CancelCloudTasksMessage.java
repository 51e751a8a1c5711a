/*
 * Bus message carrying, per plugin id, the set of cloud item ids whose tasks are cancelled; the
 * map is stored as given, not copied.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import java.util.Map;
import java.util.Set;

public final class CancelCloudTasksMessage extends BusMessage {

    final private Map<Integer, Set<Long>> mItemsIds;

    public CancelCloudTasksMessage(Map<Integer, Set<Long>> newItemsIds){
        mItemsIds = newItemsIds;
    }

    public Map<Integer, Set<Long>> getCloudSourceItems() {
        return mItemsIds;
    }

}
