package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Base fragment for items that can be played. Local items play directly; remote playback is left
 * to subclasses through playRemotely.
 */
public abstract class PlayableItemSourceHolderFragment extends SourceHolderFragment {

    private static final String TAG_LOG = PlayableItemSourceHolderFragment.class.getSimpleName();

    /**
     * Returns true when local playback starts or the item is remote, including when roaming blocks
     * it. Returns false when local playback fails or the item is neither local nor remote.
     */
    public boolean onPlay() {
        Log.debug(TAG_LOG, "PLAY pressed");

        RefreshablePlugin plugin = getRefreshablePlugin();
        ItemPlayer player = new AndroidItemPlayer(
                AppInitializer.i(getActivity()).getController(),
                plugin, -2);

        Bundle extras = getArguments();
        // Bundle.getLong returns 0 when "item_id" is missing.
        Long itemId = extras.getLong("item_id");

        ItemLocation itemLocation = new ItemLocation(itemId, plugin);
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(itemLocation);
        // The playback holds this single item, positioned at index 0.
        Playback.Position start = playback.new Position(0);
        playback.moveTo(start);
        player.setPlayback(playback);

        boolean toReturn = false;
        if (itemLocation.getFullItem().isLocal()) {
            toReturn = player.play((Screen)getActivity());
        } else if (itemLocation.getFullItem().isRemote()) {
            // If roaming is blocked do not start the playback at all
            if (!isRoamingBlock()) {
                playRemotely(player, itemLocation);
            }
            // Reported as handled even when roaming prevents remote playback.
            toReturn = true;
        } else {
            Log.error(TAG_LOG, "Cannot play the item");
        }
        return toReturn;
    }

    /**
     * Checks if we used roaming data connection and, if so, checks the
     * app preferences to verify if roaming is allowed.
     *
     * @return true when roaming is over data network and it is not allowed
     *         by user. False in all the other cases.
     */
    protected boolean isRoamingBlock() {
        NetworkStatus nws = PlatformFactory.createNetworkStatus();
        boolean isInDataRoaming = nws.isDataConnectionOverNetworkRoaming();

        int roamingStatus = Controller.getInstance().getConfiguration().getRoamingSaverStatus();

        // Blocks only when the data connection is roaming and the roaming saver status is 2; any
        // other status allows the download.
        boolean blockDownload =
            isInDataRoaming &&
            roamingStatus == 2;

        return blockDownload;
    }

    protected abstract void playRemotely(ItemPlayer player, ItemLocation itemLocation);

    /**
     * Try to save the current item, unless a download of it is already in progress.
     * If autoOpen is set, the item is played once the download completes.
     */
    protected void saveCurrentItem(final boolean showSaveOptions, final boolean autoOpen, final long itemId) {

        if (!isConnectionAvailableOrDisplayMessage()) {
            return;
        }

        Vector<Long> items = new Vector<>();
        items.addElement(itemId);

        Controller controller = AppInitializer.i(getActivity()).getController();

        SaveItemsHandler saveItemsHandler = getSaveItemsHandler(controller);

        if (Controller.getInstance().getNetworkTaskExecutor().findItemDownloadTask(itemId,
                getRefreshablePlugin().getSyncSource()) != null) {
            Controller.getInstance().getDisplayManager().showMessage(
                    Controller.getInstance().getLocalization()
                            .getLanguage("Item download already in progress"));
        } else {
            saveItemsHandler.saveItems(items, showSaveOptions, (Screen) getActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        onDownloadStarted();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        onDownloadCompleted();

                        // Open the item when the download completes
                        if (autoOpen) {
                            // With autoOpen, playback goes back through onPlay once the download
                            // completes.
                            onPlay();
                        }
                    }
                });
        }
    }

    /**
     * No-op hook; subclasses may override it to react to download start or completion.
     */
    protected void onDownloadStarted() {}

    protected void onDownloadCompleted() {}

    /**
     * Utility method to initialize the save items handler
     *
     * @param controller the controller
     * @return an instance of the save items handler
     */
    protected SaveItemsHandler getSaveItemsHandler(Controller controller) {
        return new SaveItemsHandler(getRefreshablePlugin(), controller);
    }

    @Override
    protected boolean isConnectionAvailableOrDisplayMessage() {
        // Uses the display manager and localization tied to this fragment's activity.
        Screen activity = (Screen) getActivity();
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        String message = AndroidLocalization.from(getActivity()).getLanguage("no_connection_toast");
        return displayManager.isConnectionAvailableOrDisplayMessage(activity, message);
    }

    /**
     * Download and opens this item.
     */
    protected void downloadAndOpen()  {
        // Always shows save options and opens the item once downloaded.
        final boolean showSaveOptions = true;
        final boolean openAfterDownload = true;
        Bundle bundle = getArguments();
        Long itemId = bundle.getLong("item_id");
        saveCurrentItem(showSaveOptions, openAfterDownload, itemId);
    }

    @Override
    protected boolean useSourceHolderFragmentNetworkProgress() {
        // Disables the base class's network progress handling for playable items.
        return false;
    }
}
