package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

/**
 * The controller of a screen, told of the screen's life cycle.
 */
public interface ScreenController {

    void onResume(Screen screen);

    void onPause();

    void onDestroy();
}
