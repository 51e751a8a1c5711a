package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.Log;

/**
 * This class is used to open the preview screen of an item.
 */
public class Previewer {

    /**
     * These identify the view the preview is opened from and are passed unchanged to the display
     * manager.
     */
    public static final int  VIEW_SOURCE_OTHERS           = -1;
    public static final int  VIEW_SOURCE_SOURCE_SCREEN    = 1;
    public static final int  VIEW_SOURCE_FILTERED_BY_LABEL = 2;
    public static final int  VIEW_SOURCE_FILTERED_BY_FOLDER = 3;
    public static final int  VIEW_SOURCE_FAMILY_HUB_CREEN = 4;

    private static final String TAG_LOG = Previewer.class.getSimpleName();
    private Controller controller;
    private DisplayManager displayManager;
    private RefreshablePlugin refreshablePlugin;
    
    public Previewer(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
        // The display manager is taken once here and reused by every open call.
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Open the preview screen of the item.
     * @param location the provider of the items to preview
     * @param viewSource the view the preview is opened from
     * @param fromFragment the widget the preview is opened from
     */
    public void open(final QueryResultProvider location, int viewSource, final Widget fromFragment) {
        // Any failure while showing the screen is logged and not rethrown, so callers get no
        // signal that the preview did not open.
        try {
            displayManager.showOpenItemScreen(refreshablePlugin, location, viewSource, fromFragment);
            MainScreenController mainScreenController = controller.getMainScreenController();
            // The main screen is told a child is shown only when the screen opened without an
            // exception; there may be no main screen controller.
            if (mainScreenController != null) {
                mainScreenController.setChildShown();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show open item screen", e);
        }        
    }
}
