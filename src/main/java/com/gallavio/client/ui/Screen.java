package com.gallavio.client.ui;

import com.gallavio.client.controller.Controller;

/**
 * getUiScreen returns the platform screen object typed as Object.
 */
public interface Screen {

    /**
     * Get the screen identifier
     */
    public Controller.ScreenID getScreenId();
    
    /**
     * Get the ui screen object.
     */
    public Object getUiScreen();
}
