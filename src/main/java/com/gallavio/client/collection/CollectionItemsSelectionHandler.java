/*
 * Tracks which collection positions are selected and routes taps on thumbnails. In multi-select
 * mode a click toggles an item's selection; otherwise the click opens the item through the
 * optional previewer. A long click turns on multi-select and selects the item. Each change to the
 * selection ends in selectedItemsChanged, an empty hook that subclasses can override.
 */
package com.gallavio.client.collection;

import com.gallavio.client.ui.view.ThumbnailView;

import java.util.ArrayList;
import java.util.List;

public class CollectionItemsSelectionHandler {
    private boolean multiSelectEnabled = false;
    /**
     * setItemSelected adds a position without checking for it, so callers check isItemSelected
     * first, as the click handlers do.
     */
    private final List<Integer> selectedItems = new ArrayList<Integer>();
    private final Collection collection;
    private final CollectionItemPreviewer collectionItemPreviewer;

    public CollectionItemsSelectionHandler(Collection collection, CollectionItemPreviewer collectionItemPreviewer) {
        this.collection = collection;
        this.collectionItemPreviewer = collectionItemPreviewer;
    }

    public void onItemClick(int position, ThumbnailView tv) {
        if(isMultiSelectEnabled()) {
            setItemSelected(position, tv, !isItemSelected(position));
        } else {
            openItem(position);
        }
    }

    public void onItemLongClick(int position, ThumbnailView tv) {
        if(!isMultiSelectEnabled()) {
            setMultiSelectEnabled(true);
        }
        if(!isItemSelected(position)) {
            setItemSelected(position, tv, true);
        }
    }

    /**
     * Adds every missing position from 0 to count-1. Only the list changes; no ThumbnailView is
     * updated.
     */
    public void selectAll() {
        for(int pos = 0; pos < collection.getItemsCount(); pos++) {
            if(!selectedItems.contains(pos)) {
                selectedItems.add(pos);
            }
        }
        selectedItemsChanged();
    }

    public void deselectAll() {
        selectedItems.clear();
        selectedItemsChanged();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change the handler's
     * state.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    public boolean isItemSelected(int position) {
        return selectedItems.contains(position);
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    protected void selectedItemsChanged() {
    }

    /**
     * Turning multi-select off leaves selectedItems as they are.
     */
    public void setMultiSelectEnabled(boolean enabled) {
        this.multiSelectEnabled = enabled;
    }

    private void openItem(int position) {
        if(collectionItemPreviewer != null) {
            collectionItemPreviewer.openCollectionItem(position);
        }
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    protected void setItemSelected(int position, ThumbnailView tv, boolean selected) {
        tv.setItemSelected(selected);
        if(selected) {
            selectedItems.add(position);
        } else {
            // The cast selects remove(Object). Without it, position 3 would remove the fourth
            // entry instead of the value 3.
            selectedItems.remove((Integer) position);
        }
        selectedItemsChanged();
    }
}
