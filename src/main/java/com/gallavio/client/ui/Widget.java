package com.gallavio.client.ui;

/**
 * A part of a screen (a tab, a fragment) with its own life cycle.
 */
public interface Widget {

    /**
     * The platform screen holding the widget.
     */
    Object getContainerUiScreen();

    void resume();

    void pause();

    void destroy();
}
