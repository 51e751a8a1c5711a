package com.gallavio.client.source;

/**
 * The items currently shown by a view, in the order they are shown, by item id.
 */
public interface MediaSetView {

    /**
     * Returns the id of the item shown at position i
     */
    Long getItemAt(int i);

    /**
     * Returns the number of items shown
     */
    int getCount();
}
