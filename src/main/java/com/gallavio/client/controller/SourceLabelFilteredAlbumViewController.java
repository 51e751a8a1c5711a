/*
 * Label-filtered controller for an album view that also shows a label cover. Cover fetching runs a
 * high-quality cover manager on its own thread, and label updates reload the cover view after the
 * base handling. Both methods cast the filtered view to LabelCoverView, so the view must be of
 * that type.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.HighQualityCoverManager;
import com.gallavio.client.ui.LabelCoverView;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.storage.Tuple;

/**
 * Controller that has some additional label collection actions.
 */
public class SourceLabelFilteredAlbumViewController extends SourceLabelFilteredViewController {

    public SourceLabelFilteredAlbumViewController(Controller controller,
                                                 SourceFilteredView sourceFilteredView,
                                                 RefreshablePlugin refreshablePlugin,
                                                 long labelId) {
        super(controller, sourceFilteredView, refreshablePlugin, labelId);
    }

    /**
     * Each call starts a new, unpooled thread, so repeated calls can run several fetches at the
     * same time.
     */
    public void coverFetch(Tuple coverItem){
        HighQualityCoverManager hqcm = new HighQualityCoverManager(coverItem,refreshablePlugin,
                (LabelCoverView)sourceFilteredView);

        Thread sideRunner = new Thread(hqcm);
        sideRunner.start();
    }

    @Override
    protected void onLabelUpdated(){
        // The base update runs first and the cover view reload comes after it.
        super.onLabelUpdated();
        ((LabelCoverView)sourceFilteredView).reloadLabel();
    }
}
