/*
 * Represents one choice in a screen's selection dialog and runs when the user picks it. run closes
 * the dialog, but only when a dialog id has been set and dismissOnClick is on; it then marks the
 * option chosen and calls the onClick hook, which is empty here. The dark and enabled flags are
 * only stored for whoever draws the option.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * This class represents an option/event in a screen dialog.
 *
 */
public class DialogOption implements Runnable {

    protected int value = 0;
    protected boolean chosen = false;
    /**
     * -1 means no dialog id has been assigned, and run then skips the dismiss call.
     */
    protected int dialogId = -1;
    private boolean dark = false;
    private boolean enabled = true;
    /**
     * The four-argument constructor keeps this true; only the five-argument constructor can turn
     * dismissal off.
     */
    private boolean dismissOnClick = true;

    protected String description;
    protected Screen screen;

    protected DisplayManager displayManager;

    public DialogOption(DisplayManager dm, Screen screen, String description,
            int value) {
        this.displayManager = dm;
        this.description = description;
        this.value = value;
        this.screen = screen;
    }
    
    public DialogOption(DisplayManager dm, Screen screen, String description,
            int value, boolean dismissOnClick) {
        this.displayManager = dm;
        this.description = description;
        this.value = value;
        this.screen = screen;
        this.dismissOnClick = dismissOnClick;
    }

    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void run() {
        // Dismissal happens before onClick, so the hook runs after the dialog has been asked to
        // close.
        if (dialogId != -1  && dismissOnClick) {
            displayManager.dismissSelectionDialog(screen, dialogId);
        }
        chosen = true;
  
        onClick();
    }

    /**
     * Does nothing here; run calls this form with no arguments, not the Vector overload below.
     */
    public void onClick() {
    }
    
    public void onClick(Vector<Long> items) {
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public boolean isDark() {
        return dark;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }    
}
