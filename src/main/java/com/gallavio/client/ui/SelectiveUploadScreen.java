package com.gallavio.client.ui;

import com.gallavio.client.controller.SelectiveUploadScreenController;

/**
 * The screen choosing the items to upload.
 */
public interface SelectiveUploadScreen extends Screen {

    void setVisibilityOfProgressBar(boolean visible);

    SelectiveUploadScreenController getController();
}
