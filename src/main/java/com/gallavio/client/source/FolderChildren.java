package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * Describes a table whose rows are children of folders: each row stores its own id, its guid
 * and the id of the folder it belongs to.
 */
public interface FolderChildren {

    /**
     * Returns the table holding the children
     */
    Table getChildrenTable();

    /**
     * Returns the column used to store the parent folder id of the item
     */
    String getParentFolderIdColumn();

    /**
     * Returns the column used to store the id of the item
     */
    String getChildIdColumn();

    /**
     * Returns the column used to store the guid of the item
     */
    String getGuidColumn();
}
