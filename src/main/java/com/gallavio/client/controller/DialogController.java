package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * Shows the common dialogs through the display manager.
 */
public class DialogController {

    protected final DisplayManager displayManager;
    protected final Controller controller;

    /**
     * A dialog option that runs an action when chosen.
     */
    public static class RunnableDialogOption extends DialogOption {

        private final Runnable action;

        public RunnableDialogOption(DisplayManager dm, Screen screen, String description, int value,
                Runnable action) {
            super(dm, screen, description, value);
            this.action = action;
        }

        @Override
        public void onClick() {
            if (action != null) {
                action.run();
            }
        }
    }

    public DialogController(DisplayManager displayManager, Controller controller) {
        this.displayManager = displayManager;
        this.controller = controller;
    }

    /**
     * Shows a message with an OK button.
     */
    public int showOkDialog(Screen screen, String message) {
        return displayManager.showOkDialog(screen, message,
                controller.getLocalization().getLanguage("dialog_ok"));
    }

    /**
     * Asks the user to choose one of the options.
     *
     * @param defaultIndex the option chosen when the dialog is cancelled
     * @return the dialog id
     */
    public int promptSelection(Screen screen, String question, DialogOption[] options, int defaultIndex) {
        return displayManager.promptSelection(screen, question, options, defaultIndex);
    }
}
