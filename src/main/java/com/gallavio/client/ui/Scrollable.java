/*
 * Lets a view scroll to an item by its id or to the top.
 */
package com.gallavio.client.ui;

public interface Scrollable {
    
    void scrollToItem(long itemId);
    
    void scrollToTop();
}
