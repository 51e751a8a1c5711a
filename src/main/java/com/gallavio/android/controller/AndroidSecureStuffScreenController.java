/*
 * Android subclass of the secure stuff screen controller; it adds nothing and only passes the
 * screen and main controller to the parent.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SecureStuffScreenController;
import com.gallavio.client.ui.SecureStuffScreen;

/**
 * This is the controller of the secure stuff screen.
 */
public class AndroidSecureStuffScreenController extends SecureStuffScreenController {

    public AndroidSecureStuffScreenController(SecureStuffScreen secureStuffScreen, Controller controller) {
        super(secureStuffScreen, controller);
    }
}
