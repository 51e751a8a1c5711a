package com.gallavio.client.ui;

import com.gallavio.client.services.Album;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * This interface is used to send the media item to any sharing adapter.
 * The class that implements this interface must take care of creating
 * the necessary views to send the item.
 */
public interface SendItemScreen extends Screen{
    /**
     * Set the information about the account that is being used
     * @param accountInfo text about the account, such as the name of its user
     * @param serviceName name of the service of the account
     */
    public void setAccountInfo(String accountInfo, String serviceName);

    /**
     * Set the title at the top of the screen
     * @param title
     */
    public void setTitle(String title);

    /**
     * Create the text field for entering the recipients
     * @param toRecipient already set receipts
     */
    public void addToRecipient(String toRecipient);

    /**
     * Get the list of recipients as text
     */
    public String getToRecipients();

    /**
     * Create the widgets to display to the user the resources that are being
     * sent
     * @param itemsList list of resources to display
     * @param numSelectedItems total number of items selected
     */
    public void addItemsThumbnails(Vector<Tuple> itemsList, int numSelectedItems);

    /**
     * Create the widget to display and enter the subject
     */
    public void addSubject();

    /**
     * Get the subject
     */
    public String getSubject();

    /**
     * Create the widget to display and enter the description
     */
    public void addDescription();

    /**
     * Get the description
     */
    public String getDescription();
    /**
     * Create the widget for the chips
     */
    public void addChips();
    
    /**
     * @param privacyLevels The list of privacies to be used inside the selector
     * @param defaultPrivacy The default selected element
     */
    public void addPrivacySelector(Vector privacyLevels, String defaultPrivacy);

    /**
     * Create the button to add or view an album.
     */
    public void addAlbumSelector();

    /**
     * Add a new album to the list and mark as default to be the selected.
     * @param newAlbum new album to add
     */
    public void addAlbumAndMarkAsDefault(Album newAlbum);

    /**
     * Get the selected privacy
     */
    public String getSelectedPrivacy();

    /**
     * Get the selected album
     */
    public Album getSelectedAlbum();

    /*
     * Update the albums list
     */
    public void updateAlbums(Vector albums, Album defaultAlbum);
    
    /**
     * Set the sharing terms to apply to the item.
     */
    public void setTermsInfo(String termsTitle, String termsText, String termsUrl);
}
