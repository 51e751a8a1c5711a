/*
 * Declares the dialog operations a platform offers, together with the config objects, callbacks
 * and progress handle they exchange. Callers either fill an AlertDialogConfig or
 * ProgressDialogConfig and pass it in, or use the shorter overloads. A progress call returns a
 * ProgressDialogHandler that the caller keeps in order to update and dismiss the dialog. The
 * Android implementation reads config fields only while building the dialog, so changing them
 * afterwards has no effect.
 */
package com.gallavio.platform;

import android.view.View;

import com.gallavio.client.ui.Screen;

public interface DialogManager {
    void showAlertDialog(Screen containerUiScreen, String message);

    void showAlertDialog(Screen screen, String title, String message, String positiveActionText);

    void showAlertDialog(Screen screen, String title, String message, String positiveActionText, Runnable positiveActionRunnable);

    void showAlertDialog(Screen screen, String title, String message, String positiveActionText, Runnable positiveActionRunnable, String negativeActionText, Runnable negativeActionRunnable);

    void showAlertDialog(Screen screen, String title, String message, String positiveActionText, Runnable positiveActionRunnable, String negativeActionText, Runnable negativeActionRunnable, String neutralActionText, Runnable neutralActionRunnable, Runnable cancelActionRunnable);

    void showEditTextDialog(Screen screen, String title, String defaultText, boolean isPassword, String positiveActionText, EditTextCallback positiveAction, String negativeActionText, EditTextCallback negativeAction);

    void showAlertDialog(Screen screen, AlertDialogConfig config);

    ProgressDialogHandler showProgressDialog(Screen screen, String title, String message);

    ProgressDialogHandler showProgressDialog(Screen screen, ProgressDialogConfig config);

    class ProgressDialogConfig {
        public String title;
        public String message;
        /**
         * Defaults to a spinner; maxValue matters only when this is false.
         */
        public boolean indeterminate = true;
        public int maxValue;
        /**
         * Not cancelable by default, so cancelActionRunnable runs only if this is set to true.
         */
        public boolean cancelable = false;
        public Runnable cancelActionRunnable;
    }

    interface ProgressDialogHandler {
        void dismiss();

        void setProgress(int progress);
    }

    class AlertDialogConfig {
        public String title;
        public String message;
        /**
         * Boxed so that null means no custom layout; initCustomLayoutAction then runs on the
         * inflated view.
         */
        public Integer customLayoutId;
        public AlertDialogInitAction initCustomLayoutAction;
        public String positiveActionText;
        public Runnable positiveActionRunnable;
        public String negativeActionText;
        public Runnable negativeActionRunnable;
        public String neutralActionText;
        public Runnable neutralActionRunnable;
        /**
         * Alerts can be cancelled by default, unlike progress dialogs.
         */
        public boolean cancelable = true;
        public Runnable cancelActionRunnable;
    }

    interface EditTextCallback {
        /**
         * No-op callback for callers that ignore the entered text.
         */
        EditTextCallback EMPTY = val -> {
        };

        void onCallback(String newText);
    }

    interface AlertDialogInitAction {
        void init(View customLayout);
    }
}
