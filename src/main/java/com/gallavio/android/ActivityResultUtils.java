/*
 * Reads the extras of a result Intent, converts the item id strings to Long values and passes them
 * to a handler. One handler adds the items to a chosen label, and the other creates a new label
 * with them. Each method checks for three extras in turn: the plugin id, the items, and then the
 * label or the label name. It logs an error for the first one that is missing and does nothing
 * more. Any exception during lookup, casting, parsing or the handler call is caught and logged, so
 * callers never receive a failure.
 */
package com.gallavio.android;

import android.content.Intent;

import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.List;
import java.util.Vector;

public class ActivityResultUtils {

    /**
     * The tag is the class's simple name, so every line logged here is tagged
     * "ActivityResultUtils".
     */
    private static final String TAG_LOG = ActivityResultUtils.class.getSimpleName();

    /**
     * Utility method to receive result data from a result intent and add the
     * items contained in it to a label.
     *
     * @param data result intent carrying the plugin id, the items and the selected label.
     */
    public static void addItemsToLabelWithDataFromExtra(Intent data, Screen screen,
                                                        Controller controller) {
        // The try block also covers a null data argument, because calling hasExtra on null throws
        // and the catch below logs it.
        try {
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                Log.error(TAG_LOG, () -> "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. " +
                            "Cannot add items to label");
            } else {
                // The items are checked before the label, so when several extras are missing only
                // the first one is reported.
                if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                    Log.error(TAG_LOG, () -> "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot add items to label");
                } else if (!data.hasExtra("RESULT_LABEL_SELECTED")) {
                    Log.error(TAG_LOG, () -> "LabelPickerScreen.RESULT_LABEL_SELECTED not found in Intent data. " +
                                "Cannot add items to label");
                } else {
                    // Get the plugin and initialize the LabelActionsHandler
                    RefreshablePlugin refreshablePlugin = controller.getRefreshablePluginManager()
                            .getRefreshablePlugin(data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
                    // If this extra holds something other than a Label, the cast throws
                    // ClassCastException, which the catch block handles.
                    Label selectedLabel = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                    Log.debug(TAG_LOG, () -> "Selected label result: " + selectedLabel);
                    // If the extra holds no string list, this returns null and the loop below
                    // throws, which the catch block also handles.
                    List<String> idsFromData = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
                    Vector<Long> itemsToAdd = new Vector<>();
                    for (String idFromData : idsFromData) {
                        // For example, "42" becomes 42L. A non-numeric id throws
                        // NumberFormatException before the handler runs, so no partial list is
                        // ever added.
                        itemsToAdd.add(Long.parseLong(idFromData));
                    }
                    // A new handler is built on every call from the controller, the plugin looked
                    // up above and the caller's screen.
                    LabelActionsHandler labelActionsHandler =
                            new LabelActionsHandler(controller, refreshablePlugin, screen);
                    labelActionsHandler.addToLabel(itemsToAdd, selectedLabel);
                }
            }
        } catch (Exception ex) {
            // The exception is passed to the log so its stack trace is kept.
            Log.error(TAG_LOG, () -> "Error adding items to label", ex);
        }
    }

    /**
     * Utility method to receive result data from a result intent and create a
     * new label with the items contained in it.
     *
     * @param data result intent carrying the plugin id, the items and the new label name.
     */
    public static void createNewLabelWithDataFromExtra(Intent data, Screen screen,
                                                       Controller controller) {
        try {
            RefreshablePlugin refreshablePlugin;
            // This follows the same check order as the method above, except that the third extra
            // is a plain label name rather than a Label object.
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                Log.error(TAG_LOG, () -> "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. " +
                                  "Cannot create new label with items");
            } else {
                if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                    Log.error(TAG_LOG, () -> "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot create new label with items");
                } else if (!data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    Log.error(TAG_LOG, () -> "LabelPickerScreen.RESULT_CREATE_NEW_LABEL not found in Intent data. " +
                                "Cannot create new label with items");
                } else {
                    // Get the plugin and initialize the AddToLabelHandler
                    refreshablePlugin = controller.getRefreshablePluginManager()
                            .getRefreshablePlugin(data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
                    // The handler receives only the name, so the new label is created from this
                    // string.
                    String labelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                    List<String> idsFromData = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
                    Vector<Long> itemsToAdd = new Vector<>();
                    for (String idFromData : idsFromData) {
                        itemsToAdd.add(Long.parseLong(idFromData));
                    }
                    // Unlike LabelActionsHandler, this handler does not take the screen in its
                    // constructor; the screen is passed to createNewLabelWithItems instead.
                    AddToLabelHandler addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
                    addToLabelHandler.createNewLabelWithItems(itemsToAdd, labelName, screen);
                }
            }
        } catch (Exception ex) {
            // Parse errors and handler failures end here, and no label is created.
            Log.error(TAG_LOG, () -> "Error creating new label with items", ex);
        }
    }
}
