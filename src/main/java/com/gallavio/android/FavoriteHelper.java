package com.gallavio.android;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.SaveMetadataTask;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.util.HashMap;

/**
 * Class providing utility methods for working with the favorite aspect of an item.
 */
public class FavoriteHelper {

    private static final String FAVORITE_SET = "monitor_tag_generic_actions_favorite_set";
    private static final String FAVORITE_UNSET = "monitor_tag_generic_actions_favorite_unset";

    public static final int POST_TO_SERVER_DELAY_MS = 3000;

    /**
     * We shouldn't have instances of this at all
     */
    private FavoriteHelper() {
    }

    /**
     * Retrieves the favorite menu item
     *
     * @param menu The menu in which it is retrieved.
     * @param isUsingBottomBarMenu Whether a BottomBarMenu is used. The menu item resource is
     *                             different depending on this.
     * @return The desired item.
     */
    public static MenuItem getFavoriteMenuItem(Menu menu, boolean isUsingBottomBarMenu) {
        // Menu.findItem returns null when the menu lacks the item, so callers can receive null.
        return isUsingBottomBarMenu
                ? menu.findItem(R.id.menuid_fragment_mark_favorite)
                : menu.findItem(R.id.menuid_favorites);
    }

    /**
     * Retrieves the non-favorite menu item
     *
     * @param menu The menu in which it is retrieved.
     * @param isUsingBottomBarMenu Whether a BottomBarMenu is used. The menu item resource is
     *                             different depending on this.
     * @return The desired item.
     */
    public static MenuItem getNonFavoriteMenuItem(Menu menu, boolean isUsingBottomBarMenu) {
        return isUsingBottomBarMenu
                ? menu.findItem(R.id.menuid_fragment_mark_non_favorite)
                : menu.findItem(R.id.menuid_non_favorites);
    }

    /**
     * Sets visibility for the favorite-related menu items.
     *
     * @param activity The parent activity.
     * @param isItemContextFavorite Whether the current item is marked as favorite in the current
     *                              context (Whereas context may be a category or a usual folder).
     * @param favoriteMenuItem The menu item to be set as visible if the item is currently a favorite.
     * @param nonFavoriteMenuItem The menu item to be set as visible if the item is not
     *                            currently a favorite.
     */
    public static void setFavoriteMenuItemsVisibility(final Activity activity,
                                                      final boolean isItemContextFavorite,
                                                      final MenuItem favoriteMenuItem,
                                                      final MenuItem nonFavoriteMenuItem) {
        // If any argument is null, nothing changes. Otherwise exactly one of the two items is
        // visible. The change is posted to the UI thread, so this can be called from a background
        // thread.
        if (activity != null && favoriteMenuItem != null && nonFavoriteMenuItem != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    favoriteMenuItem.setVisible(isItemContextFavorite);
                    nonFavoriteMenuItem.setVisible(!isItemContextFavorite);
                }
            });
        }
    }

    /**
     * Updates the fact that an item is marked as a favorite, both locally and on the server.
     * Only does that if the item is not already marked the same way.
     *
     * @param itemId The ID of the item.
     * @param refreshablePlugin The plugin used to update the item info.
     * @param isItemMarkedAsFavorite Whether the item is marked as a favorite.
     */
    public static void markItemAsFavoriteIfNeeded(long itemId,
                                                  RefreshablePlugin refreshablePlugin,
                                                  boolean isItemMarkedAsFavorite) {
        // Comparing against the stored value means an unchanged state produces no monitor event
        // and no write. refreshablePlugin must be non-null.
        Tuple currentItem = MediaMetadataUtils.retrieveItemTuple(itemId,
                refreshablePlugin.getMetadataTable());
        boolean isItemFavoriteInDatabase = MediaMetadataUtils.isFavorite(currentItem);

        if (isItemMarkedAsFavorite != isItemFavoriteInDatabase) {
            // The monitor report is sent synchronously on the caller's thread, before the
            // background update starts.
            reportFavoriteToMonitor(isItemMarkedAsFavorite);
            updateItemFavoriteMarker(itemId, refreshablePlugin, isItemMarkedAsFavorite);
        }
    }

    /**
     * Reports the fact that an item is marked as a favorite to the monitor.
     *
     * @param isItemMarkedAsFavorite Whether the item is a favorite.
     */
    private static void reportFavoriteToMonitor(boolean isItemMarkedAsFavorite) {
        HashMap<String, String> data = new HashMap<String, String>();
        String action = isItemMarkedAsFavorite ? FAVORITE_SET : FAVORITE_UNSET;
        data.put(MonitorReporterUtils.Extra.ACTION.toString(),
                Controller.getInstance().getLocalization().getLanguage(action));
        Controller.getInstance().getDisplayManager().reportToMonitor(
                MonitorReporterUtils.Event.FAVORITE.toString(), data);
    }

    /**
     * Updates the fact that an item is marked as a favorite locally and on the server.
     *
     * @param itemId The ID of the item.
     * @param refreshablePlugin The plugin used to update the item info.
     * @param isItemMarkedAsFavorite Whether the item is a favorite.
     */
    private static void updateItemFavoriteMarker(final long itemId,
                                                 final RefreshablePlugin refreshablePlugin,
                                                 final boolean isItemMarkedAsFavorite) {
        // A new thread is started for every change. The caller returns before either the local row
        // or the server is updated.
        Thread updateItemThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Table metadataTable = refreshablePlugin.getMetadataTable();
                // The local row is written before the server task is scheduled, so the database
                // reflects the new state even if no server update follows.
                updateLocalItemMetadata(itemId, metadataTable, isItemMarkedAsFavorite);

                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
                // If the item has disappeared or has no GUID, it is updated only locally.
                if (itemTuple != null) {
                    String guid = MediaMetadataUtils.getGuidFromLuid(itemId, metadataTable);
                    if (guid != null) {
                        String itemType = MediaMetadataUtils.getMediaMetadataType(itemTuple);
                        setFavoriteOnServer(guid, itemType, isItemMarkedAsFavorite);
                    }
                }
            }
        });
        updateItemThread.start();
    }

    /**
     * Updates the fact that an item is marked as a favorite locally.
     *
     * @param itemId The ID of the item.
     * @param metadataTable The metadata table to be used.
     * @param isItemMarkedAsFavorite Whether the item is marked as a favorite.
     */
    private static void updateLocalItemMetadata(long itemId, Table metadataTable,
                                                boolean isItemMarkedAsFavorite) {
        // The flag is stored as 1 or 0. The row is marked dirty in both cases, for setting as well
        // as unsetting.
        long favoriteValue = isItemMarkedAsFavorite ? 1L : 0L;
        Tuple metadata = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
        MediaMetadataUtils.updateItemValue(metadata, "favorite",
                favoriteValue, metadataTable);
        MediaMetadataUtils.updateItemValue(metadata, "dirty",
                1L, metadataTable);
    }

    /**
     * Updates the fact that an item is marked as favorite on the server.
     *
     * @param guid The GUID of the item.
     * @param itemLabel The label of the item (image, video, etc).
     * @param isItemMarkedAsFavorite Whether the item is marked as a favorite.
     */
    private static void setFavoriteOnServer(String guid, String itemLabel,
                                            boolean isItemMarkedAsFavorite) {
        // The task is only queued on the network executor here. The server change happens later
        // and asynchronously.
        SaveMetadataTask task = SaveMetadataTask.forItem(guid, itemLabel)
                .withField(SaveMetadataTask.Field.FAVORITE, isItemMarkedAsFavorite);
        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task, 20,
                13);
    }
}
