package com.gallavio.android.activities;

import com.gallavio.client.controller.FullSourceViewController;

/**
 * A full source view whose items are listed by date, with the time frame of the items in view
 * shown while scrolling.
 */
public abstract class AndroidChronologicalSourceView extends AndroidFullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }
}
