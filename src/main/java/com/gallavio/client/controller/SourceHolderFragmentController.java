/*
 * Drives one displayed item inside a source holder fragment: network operation events, native
 * sharing and link sharing, a face detection hint and a local favorite flag. onAttach creates the
 * network operation observer and onDetach destroys it, so getNetworkOperationObservable and
 * onDetach depend on onAttach having run first. When the item is displayed, a face detection task
 * starts on the item's preview image and reports back to onFacesDetected on this controller. That
 * callback shows the tooltip at most once per item id, because the set of ids already hinted lives
 * on the shared Controller instance.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.util.Vector;

/**
 * This controller main goal is to be a delegate for presentation layer UI un/matching.
 * It might communicate with other components when receiving certain events and update the view fragment
 * if necessary
 */
public class SourceHolderFragmentController implements OnFaceDetectionListener {

    private static final String TAG_LOG= SourceHolderFragmentController.class.getSimpleName();

    private Long itemId;
    private RefreshablePlugin refreshablePlugin;
    private Controller controller;
    private DisplayManager displayManager;
    private final FaceDetectionView faceDetectionView;
    private NetworkOperationObserver networkOperationObserver;
    /**
     * Toggled only by onFavoritePressed and starts as false; nothing here writes it to storage.
     */
    private boolean mIsItemMarkedAsFavorite;

    protected Long getItemId() {
        return itemId;
    }

    protected RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public void onAttach() {
        // Each attach builds a new observer for this item id and the plugin's sync source.
        networkOperationObserver = new NetworkOperationObserver(itemId,
                                                                refreshablePlugin.getSyncSource());
        networkOperationObserver.init();
    }

    public void onDetach() {
        networkOperationObserver.destroy();
    }

    public SourceHolderFragmentController(FaceDetectionView faceDetectionView, RefreshablePlugin refreshablePlugin, Long itemId) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;

        controller = Controller.getInstance();
        displayManager = controller.getDisplayManager();

        this.faceDetectionView = faceDetectionView;
    }

    public Observable<NetworkOperationObserver.NetworkOperationEvent> getNetworkOperationObservable() {
        return networkOperationObserver.getNetworkOperationObservable();
    }

    /**
     * Sharing to native apps uses the same path as getting a link, with the link flag set to
     * false.
     */
    public void sendToNativeApps() {
         sendToAndGetLinkSharedCode(false);
     }

     protected void sendToAndGetLinkSharedCode(boolean isGetLink) {
         // If no connection is available, the display manager shows its own message and nothing is
         // shared.
         if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
             Vector<Long> items = new Vector<Long>();
             items.add(this.itemId);

             displayManager.nativeShare(items, refreshablePlugin, controller, isGetLink);
         }
     }

     public Tuple getCurrentItem() {
        return MediaMetadataUtils.retrieveItemTuple(this.itemId, refreshablePlugin.getMetadataTable());
    }


    /**
     * Does nothing when face detection is turned off in the customization, or when the plugin or
     * view is null. It also does nothing when the item has no metadata row or its preview_path
     * value is null or empty.
     */
    protected void startFaceDetectionTask() {
        Log.debug(TAG_LOG, "start face detection task");

        if (controller.getCustomization().isFaceDetectionEnabled() && refreshablePlugin != null && faceDetectionView != null) {
            faceDetectionView.hideFaceDetectedTooltip();
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(this.itemId, refreshablePlugin.getMetadataTable());
            if (itemTuple != null) {
                String path = MediaMetadataUtils.getItemStringValue("preview_path", itemTuple);
                if (StringUtil.isNotNullNorEmpty(path)) {
                    // This controller is passed as the listener, so the result comes back through
                    // onFacesDetected.
                    PlatformFactory.launchFaceDetectionTask(path, itemId, this);
                }
            }
        }
    }

    @Override
    public void onFacesDetected(Long itemId, int facesCount) {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        // Example: with a minimum of 2 faces, a count of 3 passes this check only if detection is
        // enabled and the network is connected. A count of 1 is ignored.
        if (facesCount >= customization.getFaceDetectionMinimalFaceNumber() && customization.isFaceDetectionEnabled() && networkStatus.isConnected()) {
            // Results for another item id are dropped. The id is added to the shared set before
            // the tooltip is shown, so a second result for the same item, even from another
            // controller, shows nothing.
            if (itemId.equals(this.itemId) && !controller.getFaceHintDisplayedSet().contains(itemId)) {
                controller.getFaceHintDisplayedSet().add(itemId);
                faceDetectionView.showFaceDetectedTooltip();
            }
        }
    }

    public void onDisplayed() {
        startFaceDetectionTask();
    }

    public void getLinkButtonSelected() {
        Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(this.itemId, refreshablePlugin.getMetadataTable());

        // Local-only items cannot be linked, so a message built with count 1 is shown and sharing
        // stops.
        if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
            String message =
                    Controller.getInstance().getLocalization().getLanguageWithNumber("native_share_local_only_items", 1);
            Controller.getInstance().getDisplayManager().showMessage(message);
            return;
        }

        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> items = new Vector<Long>();
            items.add(this.itemId);
            // Same as sendToAndGetLinkSharedCode(true), but it reads the display manager and
            // controller again from the singleton.
            Controller.getInstance().getDisplayManager().nativeShare(items, refreshablePlugin, Controller.getInstance(), true);
        }
    }

    public void onFavoritePressed() {
        mIsItemMarkedAsFavorite = !mIsItemMarkedAsFavorite;
    }

    public boolean isItemMarkedAsFavorite() {
        return mIsItemMarkedAsFavorite;
    }
}
