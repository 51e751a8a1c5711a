/*
 * A bus proxy for the folders table that wraps each reported row change in a FoldersBusMessage.
 */
package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

public class FoldersBusProxy extends CommonBusProxy {

    private static final String TAG_LOG = FoldersBusProxy.class.getSimpleName();

    public FoldersBusProxy(Table table) {
        // No refreshable plugin is associated with folders, so null is passed up.
        super(null, table);
    }

    @Override
    protected String getTagLog() {
        return TAG_LOG;
    }

    @Override
    protected CommonBusMessage getBusMessage(RefreshablePlugin refreshablePlugin,
        Table table, int action, Tuple tuple, Object key) {
        // refreshablePlugin is not used; the message carries only table, action, tuple and key.
        return new FoldersBusMessage(table, action, tuple, key);
    }

}
