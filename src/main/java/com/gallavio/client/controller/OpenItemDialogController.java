package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * This is the base controller class for dialogs that act on the item displayed by the screen.
 * This base is used to share code between plugins that add dialogs to the OpenItemScreen.
 * It uses a RefreshablePlugin to make changes to an item (e.g. remove item) and to retrieve data
 * about the item (e.g. name).
 * It is used to retrieve the view options from above a dropdown menu 
 */
public class OpenItemDialogController {

    /**
     * Stays null until setOwner is called.
     */
    protected OpenItemScreenController openItemScreenController = null;
    /// List of itemsIds on which the action shall be applied
    protected Vector<Long> itemsIds;
    /// RefreshablePlugin used by this --> to join interface screen logic
    protected RefreshablePlugin refreshablePlugin;

    protected Screen screen;
    protected Controller controller;
    protected DisplayManager displayManager;
    protected Localization localization;

    /**
     * Initializes a new OpenItemDialogController 
     * @param itemsIds the ids of the items on which the screen's buttons will act
     * @param refreshablePlugin the refreshable plugin that provides data about the item
     * @param screen the screen this controller is attached to
     * @param controller the application controller 
     */
    public OpenItemDialogController(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin, Screen screen, Controller controller) {
        // The vector is kept, not copied, so later changes by the caller affect which items the
        // actions apply to.
        this.itemsIds = itemsIds;
        this.refreshablePlugin = refreshablePlugin;
        this.screen = screen;
        this.controller = controller;

        // Both are read once here, so the controller must be non-null.
        displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
    }

    /** 
     * Method should be override from child, it returns a list of options for a dropdown menu
     * of make initializations (es. tracking view)
     * @return a list of ShareDialogOption containing all options to be shown in a dropdown menu
     */
    public ShareDialogOption[] getDropdownShareOptions() {
        // Returns null by default, so callers must treat null as having no dropdown options.
        // Subclasses override this to supply them.
        return null;
    }    
    
    /** Set dialog owner instance */
    public void setOwner(OpenItemScreenController ioscontroller) {
        this.openItemScreenController = ioscontroller;
    }
    
    /** Return parent dialog instance */
    public OpenItemScreenController getOwner() {
        // Returns null when no owner has been set.
        return this.openItemScreenController;
    }
}
