package com.gallavio.client.ui.view;

/**
 * Is told a view was long pressed.
 */
public interface OnLongClickListener {

    void onLongClick();
}
