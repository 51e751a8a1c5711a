/*
 * Holds the key names used to pass parameters into, and read results back from, a label picker
 * screen.
 */
package com.gallavio.client.ui;

public interface LabelPickerScreen extends Screen {
    String RESULT_LABEL_SELECTED = "RESULT_LABEL_SELECTED";
    String RESULT_CREATE_NEW_LABEL = "RESULT_CREATE_NEW_LABEL";
    String PARAM_ITEMS_TO_ADD = "PARAM_ITEMS_TO_ADD";
    String PARAM_DEFAULT_ALBUM_NAME = "PARAM_DEFAULT_ALBUM_NAME";
}
