package com.gallavio.android.fragments;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidFileSelectiveUploadViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.SelectiveUploadView;

/**
 * The file browser of the selective upload screen: it lists the files not yet uploaded, to pick
 * those to upload.
 */
public class AndroidFileSelectiveUploadView extends AndroidFileBrowserView implements SelectiveUploadView {

    @Override
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileSelectiveUploadViewController(this, controller);
    }

    @Override
    public AndroidFileSelectiveUploadViewController getController() {
        return (AndroidFileSelectiveUploadViewController) getFileBrowserViewController();
    }
}
