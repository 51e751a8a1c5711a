package com.gallavio.client.controller;

import java.util.Collection;
import java.util.Vector;

/**
 * Contract between the selective upload screen controller and the view that holds the item list
 * and its selection.
 */
public interface SelectiveUploadViewController {
    
    /**
     * onSearchPressed is used from the SelectiveUploadScreen class to know
     * if the search key has been pressed
     * @return true if the search key event has been consumed, false otherwise
     */
    public boolean onSearchPressed();
    
    /**
     * Sets the scanning in progress flag
     * @param flag : if true means that scanning in progress, false otherwise
     */
    public void setScanningInProgress(boolean flag);
    
    /**
     * Checks whether this SelectiveUpload controller supports search filtering
     */
    public boolean supportsSearchFilter();
    
    /**
     * selectAllItems is used to select all items on the SelectiveUpload screen
     */
    public void selectAllItems();
    /**
     * unselectAllItems is used to unselect all items on the SelectiveUpload screen
     */
    public void unselectAllItems();
    
    /**
     * Returns how many items are selected
     */
    public int getSelectedItemsCount();
    /**
     * Number of selected items that cannot be shared. The screen controller shows a singular
     * message for one and a plural message for more.
     */
    public int getSelectedIllicitItemsCount();
    
    /**
     * get the selected items ids.
     */
    public Collection<Long> getSelectedItemsIds();
    /**
     * Ids of those items; the screen controller reads only the first, and only when the count is
     * one.
     */
    public Vector<Long> getSelectedIllicitItemsIds();  
    
    
    /**
     * Remove any active filter, if the screen presents any
     */
    public void cancelFilter();
    
    /**
     * Check if any search filtering is active
     */
    public boolean isFilteredBySearch();
    
    public void setMultiSelectEnabled(boolean enabled);
    
    /**
     * When the user presses the back key the screen should notify the
     * controller so
     * that the the right action can be executed needed.
     *
     * @return true if the back key press is consumed, false if it should be
     * handled from the caller (e.g. exit the screen).
     */
    public boolean onBackPressed();

    /**
     * Used by the screen controller to report whether the whole list is selected.
     */
    public boolean areAllItemsSelected();

}
