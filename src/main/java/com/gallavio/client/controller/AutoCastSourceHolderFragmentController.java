/*
 * Casts its item each time the fragment is displayed. After the parent's onDisplayed, it looks up
 * the item's metadata tuple and casts it now if a cast session is active, otherwise registering it
 * for auto cast.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;

public class AutoCastSourceHolderFragmentController extends SourceHolderFragmentController {

    public AutoCastSourceHolderFragmentController(FaceDetectionView view,
                                                  RefreshablePlugin plugin, Long itemId) {
        super(view, plugin, itemId);
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        castItem();
    }

    /**
     * Casts the item with this item id if a cast is active, otherwise sets it for auto cast.
     */
    private void castItem() {
        // items of the plugin with id 1024 are not cast
        if (getRefreshablePlugin().getId() != RefreshablePluginManager.FAMILY_ID) {
            Cast castController = PlatformFactory.getCastController();
            // The tuple is looked up by item id in the plugin's own metadata table and passed to
            // the cast controller in either branch.
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(getItemId(),
                    getRefreshablePlugin().getMetadataTable());
            if (castController.isCasting()) {
                castController.castItem(getRefreshablePlugin(), itemTuple);
            } else {
                castController.setAutoCast(getRefreshablePlugin(), itemTuple);
            }
        }
    }
}
