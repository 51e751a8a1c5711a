package com.gallavio.client.ui.view;

import com.gallavio.client.source.Label;

/**
 * A view offering the album actions (rename, add items, set the cover).
 */
public interface LabelActionsView {

    /**
     * What the items picked by the user are for.
     */
    enum LaunchPickItemOptions {
        CREATE,
        ADDTO,
        SETCOVER
    }

    void promptLabelName(Label label);

    void launchPickItemActivity(Label label, LaunchPickItemOptions option);
}
