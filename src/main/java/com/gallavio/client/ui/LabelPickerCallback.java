package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

/**
 * Is told the album the user picked.
 */
public interface LabelPickerCallback {

    void onLabelSelected(Label label);
}
