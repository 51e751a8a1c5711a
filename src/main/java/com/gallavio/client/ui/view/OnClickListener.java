package com.gallavio.client.ui.view;

/**
 * Is told a view was tapped.
 */
public interface OnClickListener {

    void onClick();
}
