/*
 * Android subclass of HighlightsViewController that supplies the drawable resources shown for the
 * empty and loading states of the highlights view.
 */
package com.gallavio.client.controller;

import com.gallavio.androidsync.R;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsView;

public class AndroidHighlightsViewController extends  HighlightsViewController{
    /**
     * Passes the view and screen through unchanged.
     */
    public AndroidHighlightsViewController(LabelsView labelsView, Screen containerUiScreen) {
        super(labelsView, containerUiScreen);
    }

    @Override
    public int getEmptyViewResourceId() {
        return R.drawable.highlights_empty;
    }

    @Override
    public int getLoadingViewImage() {
        return R.drawable.highlights_loading;
    }
}
