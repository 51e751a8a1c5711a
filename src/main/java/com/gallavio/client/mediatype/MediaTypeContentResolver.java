package com.gallavio.client.mediatype;

import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Instances come from MediaTypePlugin.createMediaTypeContentResolver, whose default returns null,
 * so a media type may have no resolver at all and callers must allow for that.
 */
public abstract class MediaTypeContentResolver {

    /**
     * Returns the path to be used on the local database for the item passed as a parameter. Different
     * platforms/media types might provide any other source of information to be used for the path of
     * an item.
     * 
     * @param modifiedItem a media tuple
     *
     * @return the path of the item as given by the media provider
     */
    abstract public String getItemPathFromMediaProvider(Tuple modifiedItem);


    /**
     *
     * This method should get all the items from the media source of the current platform that:
     *	- are in the selected album/folder/collection
     *	- have a modification date greater than the one in the last element of the table localTable passed as a parameter
     *
     * This method should be responsible for saving all the modified items in the localTable passed as a parameter;
     * each platform can implement this method as it needs.
     *
     * @param localTable
     * @param handler is not null if we need to handle the conflict when managing items on the local storage
     * @return true if at least one item has been created/modified/deleted during the modification search
     */
    abstract public boolean getAndUpdateModifiedItems(Table localTable, LocalOperationsHandler handler);
}
