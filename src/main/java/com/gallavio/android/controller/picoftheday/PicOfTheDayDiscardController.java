/*
 * Discards the pic of the day through the manager's async call and then gives the user feedback on
 * the main thread. discardWithUndo discards at once and, when the discard completes, shows a
 * snackbar whose action asks the manager to undiscard. discardWithQuestion first asks an OK/Cancel
 * question, and only a positive answer starts the discard, after which the caller's runnable is
 * posted to the main looper.
 */
package com.gallavio.android.controller.picoftheday;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public class PicOfTheDayDiscardController {
    private static final String TAG_LOG = PicOfTheDayDiscardController.class.getSimpleName();

    private final Screen screen;
    private final PicOfTheDayManager picOfTheDayManager;
    private final DisplayManager displayManager;

    public static PicOfTheDayDiscardController getNewInstance(Screen screen) {
        return new PicOfTheDayDiscardController(screen, PicOfTheDayManager.getNewInstance(),
                Controller.getInstance().getDisplayManager());
    }

    private PicOfTheDayDiscardController(Screen screen, PicOfTheDayManager picOfTheDayManager, DisplayManager displayManager) {
        this.screen = screen;
        this.picOfTheDayManager = picOfTheDayManager;
        this.displayManager = displayManager;
    }

    /**
     * No confirmation is asked here; the undo snackbar is only built after the manager reports
     * that the discard has finished.
     */
    public void discardWithUndo() {
        picOfTheDayManager.discardPicOfTheDayAsync(() -> showSnackbarForDiscardOperation());
    }

    public void discardWithQuestion(Runnable afterOperation) {
        String message = Controller.getInstance().getLocalization().getLanguage("pic_of_the_day_discard_question");
        // The discard only starts if the user confirms, and afterOperation runs after the discard
        // completes, not when the dialog closes.
        Runnable actionPositive = () -> picOfTheDayManager.discardPicOfTheDayAsync(() -> runActionOnUiThread(afterOperation));
        // The cancel action is null, so declining simply leaves the pic of the day in place.
        displayManager.askOkCancelQuestion(screen, message, actionPositive, null, 0L);
    }

    /**
     * The snackbar work is always posted to the main looper, so this method can be called from the
     * manager's completion callback whatever thread that runs on.
     */
    final void showSnackbarForDiscardOperation() {
        runActionOnUiThread(() -> {
            try {
                DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                String message = Controller.getInstance().getLocalization().getLanguage("pic_of_the_day_discarded");
                String action = Controller.getInstance().getLocalization().getLanguage("pic_of_the_day_undo_action");
                // Undo only starts another async manager call and does not wait for it.
                Runnable undo = picOfTheDayManager::undiscardPicOfTheDayAsync;
                displayManager.showSnackBar(screen, message, action, undo, null);
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error handling the snackbar for discarding the pic of the day", ex);
            }
        });
    }

    private void runActionOnUiThread(Runnable action) {
        // A new Handler bound to the main looper is created on each call, and post always queues
        // the action for later, even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(action);
    }

}
