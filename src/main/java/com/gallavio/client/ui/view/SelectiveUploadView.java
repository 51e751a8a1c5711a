package com.gallavio.client.ui.view;

import com.gallavio.client.controller.SelectiveUploadViewController;

/**
 * A view choosing items of one source to upload.
 */
public interface SelectiveUploadView {

    SelectiveUploadViewController getController();

    void resume();

    void pause();

    void destroy();
}
