package com.gallavio.client.controller;

import com.gallavio.client.ui.Widget;

/**
 * The controller of a widget, told of the widget's life cycle.
 */
public interface WidgetController {

    void onResume(Widget widget);

    void onPause();

    void onDestroy();
}
