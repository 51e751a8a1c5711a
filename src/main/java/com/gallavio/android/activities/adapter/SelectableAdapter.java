package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * An adapter that allows to select one or more items of type {@link RecyclerView.ViewHolder}
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectableAdapter.class.getSimpleName();

    /** Ordered set of selected elements */
    private Set<Long> selectedItemsIds = new TreeSet<>();

    /**
     * Indicates whether the element at the given position is selected or not.
     */
    public boolean isSelectedPosition(int position) {
        // Works on a copied list, so each call copies the whole selection. Ids come from
        // getItemId, so subclasses must return stable, distinct ids; otherwise positions sharing
        // an id are selected together.
        return getSelectedItemsIds().contains(getItemId(position));
    }

    /**
     * Toggles the selection of the element at the given position.
     */
    public void toggleSelectionByPosition(int position) {
        long itemId = getItemId(position);
        if (selectedItemsIds.contains(itemId)) {
            selectedItemsIds.remove(itemId);
        } else {
            selectedItemsIds.add(itemId);
        }
        // Triggers a rebind so the row redraws with its new selection state.
        notifyItemChanged(position);
    }

    /**
     * Indicates whether the item with a given id is selected or not.
     */
    public boolean isSelectedId(long itemId) {
        return getSelectedItemsIds().contains(itemId);
    }

    /**
     * Toggles the selection of the item with a given id.
     */
    public void toggleSelectionById(long itemId) {
        if (selectedItemsIds.contains(itemId)) {
            selectedItemsIds.remove(itemId);
        } else {
            selectedItemsIds.add(itemId);
        }
        notifyItemChanged(findPositionOfItem(itemId));
    }

    /**
     * Makes the selection empty.
     */
    public void clearSelection() {
        // Iterates a copy of the ids. Positions are notified before the set is cleared; the rebind
        // they trigger runs later and sees the empty selection. Ids no longer in the adapter
        // (position -1) are skipped.
        List<Long> selection = getSelectedItemsIds();
        for (Long itemId : selection) {
            int position = findPositionOfItem(itemId);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
        selectedItemsIds.clear();
    }

    /**
     * Returns the position of the item with a given id. Returns -1 if there is no item with the
     * given id.
     */
    private int findPositionOfItem(long itemId) {
        // Linear scan over all items, so lookups cost O(itemCount). With duplicate ids, the first
        // match wins.
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of selected items.
     */
    public int getSelectedItemCount() {
        return selectedItemsIds.size();
    }

    /**
     * Returns the list of selected items ordered from the lowest to the highest id.
     */
    public List<Long> getSelectedItemsIds() {
        // A copy, so callers cannot change the selection through it. Ascending order comes from
        // the TreeSet.
        List<Long> items = new ArrayList<>(selectedItemsIds.size());
        items.addAll(selectedItemsIds);
        return items;
    }

}
