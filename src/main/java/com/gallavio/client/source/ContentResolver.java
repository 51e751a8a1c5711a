/*
 * Declares the operations a source uses to write an item's remote status into a table, apply local
 * deletions and refresh modified items.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

public interface ContentResolver {

    void updateRemoteStatus(Tuple item, Table table);

    void updateLocalDeletes();

    boolean getAndUpdateModifiedItems(LocalOperationsHandler localOperationsHandler);
}
