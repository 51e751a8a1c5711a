/*
 * Builds the share submenu for the pic of the day and carries out the chosen share.
 * setupShareSubmenu reads the gallery plugin's dropdown share options, fills the submenu with
 * them, stores them in shareOptions and attaches the caller's click listener to each entry. Every
 * share entry point checks the connection first and asks the manager to import the pic of the day
 * asynchronously. The resulting item id then goes either to the matching dropdown option or to the
 * native share. shareWithEmail reads shareOptions, so setupShareSubmenu must have run before it.
 */
package com.gallavio.android.controller.picoftheday;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ShareDialogController;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;

import java.util.HashMap;
import java.util.Vector;

public class PicOfTheDayShareController {
    private final Screen containerScreen;
    private final MenuItem.OnMenuItemClickListener itemClickListener;
    private final Controller controller;
    private final PicOfTheDayManager picOfTheDayManager;
    /**
     * Set only by setupShareSubmenu and replaced on each call; it stays null until the submenu is
     * first built.
     */
    private ShareDialogOption[] shareOptions;


    public PicOfTheDayShareController(Screen containerScreen,
                                      MenuItem.OnMenuItemClickListener itemClickListener,
                                      PicOfTheDayManager picOfTheDayManager,
                                      Controller controller) {
        this.containerScreen = containerScreen;
        this.itemClickListener = itemClickListener;
        this.controller = controller;
        this.picOfTheDayManager = picOfTheDayManager;
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicate entries; containerScreen is cast
     * to Context here, so the screen passed in must be a Context.
     */
    public void setupShareSubmenu(MenuItem item) {
        item.getSubMenu().clear();
        shareOptions = shareButtonDropdownOptions();
        ShareSubmenuHelper.setupShareMenu(item, shareOptions, (Context) containerScreen);
        // Listeners are attached after the helper has filled the submenu, so every entry it added
        // routes clicks to itemClickListener.
        setupShareSubmenuHandlers(item);
    }

    /**
     * When offline, the display manager shows its message and nothing is imported. A null id from
     * the import means nothing is shared, and otherwise the option is found by the clicked menu
     * item's id.
     */
    public void shareWithEmail(MenuItem menuItem) {
        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            picOfTheDayManager.importPicOfTheDayForSharingAsync(newItemId -> {
                if (newItemId != null) {
                    ShareDialogOption shareOption = ShareSubmenuHelper.findShareOptionFromMenuId(shareOptions, menuItem.getItemId());
                    handleShareOption(shareOption, newItemId);
                }
            });
        }
    }

    /**
     * Same import flow as shareWithEmail, but it opens the native share with isGetLink false.
     */
    public void shareWithNativeApp() {
        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            picOfTheDayManager.importPicOfTheDayForSharingAsync(newItemId -> {
                if (newItemId != null) {
                    handleNativeShare(newItemId, false);
                }
            });
        }
    }

    /**
     * Same import flow again, but it opens the native share with isGetLink true.
     */
    public void shareWithGetLink() {
        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            picOfTheDayManager.importPicOfTheDayForSharingAsync(newItemId -> {
                if (newItemId != null) {
                    handleNativeShare(newItemId, true);
                }
            });
        }
    }

    private void setupShareSubmenuHandlers(MenuItem shareMenu) {
        for (int i = 0; i < shareMenu.getSubMenu().size(); i++) {
            MenuItem menuItem = shareMenu.getSubMenu().getItem(i);
            menuItem.setOnMenuItemClickListener(itemClickListener);
        }
    }

    private ShareDialogOption[] shareButtonDropdownOptions() {
        // A ShareDialogController is built for the gallery plugin and this screen only to read its
        // dropdown options.
        ShareDialogController sd = new ShareDialogController(null, getGalleryPlugin(),
                containerScreen, controller, false);
        return sd.getDropdownShareOptions();
    }

    /**
     * A null option, such as a menu id with no match, is silently ignored. Unlike
     * handleNativeShare, this runs on whatever thread the import callback uses, and the monitor
     * event is reported before the option's click runs.
     */
    private void handleShareOption(ShareDialogOption shareOption, Long itemId) {
        if (shareOption != null) {
            // The single id is wrapped in a Vector because both onClick and nativeShare take a
            // list of item ids.
            Vector<Long> items = new Vector<>();
            items.add(itemId);

            reportShareToMonitor(itemId);
            shareOption.onClick(items);
        }
    }

    private void handleNativeShare(Long itemId, boolean isGetLink) {
        // The native share is posted to the main looper because it opens UI from the import
        // callback.
        runActionOnUiThread(() -> {
            Vector<Long> items = new Vector<>();
            items.add(itemId);
            controller.getDisplayManager().nativeShare(items, getGalleryPlugin(), controller, isGetLink);
        });
    }

    private void runActionOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private void reportShareToMonitor(Long itemId) {
        // If the item has no metadata row, no monitor event is sent, but handleShareOption still
        // carries out the share.
        Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, getGalleryPlugin().getMetadataTable());
        if (itemTuple != null) {
            HashMap<String, String> extras = new HashMap<>();
            // The ITEM extra carries the localized tag of the gallery plugin, and the CLOUD extra
            // carries the item's normalized "origin" column.
            extras.put(MonitorReporterUtils.Extra.ITEM.toString(), controller.getLocalization().getLanguageWithSource("monitor_tag_name", getGalleryPlugin().getTag()));
            extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(itemTuple.getStringField(itemTuple.getColIndexOrThrow("origin"))));

            MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.SHARE.toString(), extras);
        }

    }

    /**
     * The gallery plugin is looked up again from the plugin manager by GALLERY_ID on every call
     * rather than cached.
     */
    private RefreshablePlugin getGalleryPlugin() {
        return controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
    }
}
