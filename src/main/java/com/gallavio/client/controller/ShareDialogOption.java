/*
 * A DialogOption that also carries the Service to share with, so the code handling the chosen
 * option can read it back through getService.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * A dialog option sharing items with a connected service.
 */
public class ShareDialogOption extends DialogOption {

    private final Service service;

    public ShareDialogOption(DisplayManager dm, Screen screen, String description, int value, Service service) {
        super(dm, screen, description, value);
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
