/*
 * Shows Android alert, text-input and progress dialogs for a Screen, which each method casts to
 * Context, and buildAndDisplayDialog also casts to Activity, so the screen must be an Activity.
 * The shorter alert overloads fill the missing arguments with nulls and pass them on to the
 * ten-argument overload. That overload packs them into an AlertDialogConfig and calls the config
 * overload. That path and the text-input dialog hand their builder to buildAndDisplayDialog, which
 * creates and shows the dialog on the UI thread. The progress dialog and the custom-view alert are
 * shown directly on the calling thread. Callbacks are wrapped by the listener generators, where a
 * null callback leaves a button or cancel doing nothing beyond closing the dialog.
 */
package com.gallavio.platform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public class AndroidDialogManager implements DialogManager {

    /**
     * Tag for the error logs written when a custom layout's init action fails or when links cannot
     * be made clickable.
     */
    private static final String TAG_LOG = AndroidDialogManager.class.getSimpleName();

    @Override
    public void showAlertDialog(Screen containerUiScreen, String message) {
        // Uses an empty title and the localized OK label for a single positive button that has no
        // click action.
        showAlertDialog(
            containerUiScreen,
            "",
            message,
            Controller.getInstance().getLocalization().getLanguage("dialog_ok")
        );
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message, String positiveActionText) {
        // Only a positive button is configured, with no click action; all six remaining slots are
        // null.
        showAlertDialog(screen, title, message, positiveActionText, null, null, null, null, null, null);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message, String positiveActionText, Runnable positiveActionRunnable) {
        showAlertDialog(screen, title, message, positiveActionText, positiveActionRunnable, null, null, null, null, null);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message, String positiveActionText, Runnable positiveActionRunnable, String negativeActionText, Runnable negativeActionRunnable) {
        // The neutral button and the cancel action stay null, so cancelling the dialog runs
        // nothing.
        showAlertDialog(screen, title, message, positiveActionText, positiveActionRunnable, negativeActionText, negativeActionRunnable, null, null, null);
    }

    @Override
    public void showEditTextDialog(final Screen screen,
                                   String title,
                                   String defaultText,
                                   boolean isPassword,
                                   String positiveActionText,
                                   EditTextCallback positiveAction,
                                   String negativeActionText,
                                   EditTextCallback negativeAction) {

        // The cast throws ClassCastException unless the screen is a Context, and
        // buildAndDisplayDialog later needs it to be an Activity as well.
        Context context = (Context) screen;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the dialog hosts the layout through setView instead of
        // a view group.
        View layout = inflater.inflate(R.layout.alert_dialog_edit_text_layout, null);

        EditText editText = layout.findViewById(R.id.alert_dialog_edit_text);
        editText.setText(defaultText);

        if (isPassword) {
            // Password mode sets both the password input type and the transformation method, so
            // the typed characters are masked.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        builder.setView(layout);
        // Both listeners read the EditText when their button is clicked, so each callback receives
        // what the user typed, not defaultText.
        builder.setPositiveButton(positiveActionText, generateSimpleClickListener(editText, positiveAction));
        builder.setNegativeButton(negativeActionText, generateSimpleClickListener(editText, negativeAction));

        buildAndDisplayDialog(screen, builder);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message, String positiveActionText, Runnable positiveActionRunnable, String negativeActionText, Runnable negativeActionRunnable, String neutralActionText, Runnable neutralActionRunnable, Runnable cancelActionRunnable) {
        // Fields not set here keep their defaults: no custom layout, no init action, and
        // cancelable true.
        AlertDialogConfig config = new AlertDialogConfig();
        config.title = title;
        config.message = message;
        config.positiveActionText = positiveActionText;
        config.positiveActionRunnable = positiveActionRunnable;
        config.negativeActionText = negativeActionText;
        config.negativeActionRunnable = negativeActionRunnable;
        config.neutralActionText = neutralActionText;
        config.neutralActionRunnable = neutralActionRunnable;
        config.cancelActionRunnable = cancelActionRunnable;
        showAlertDialog(screen, config);
    }

    @Override
    public void showAlertDialog(Screen screen, AlertDialogConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((Context) screen), R.style.AppCompatAlertDialogStyle);

        // Config title
        builder.setTitle(config.title);

        // Config message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the flag-taking fromHtml is used, and older releases only have the
            // one-argument form. Either way the message is parsed as HTML, so markup such as links
            // is rendered, and buildAndDisplayDialog makes those links clickable.
            builder.setMessage(Html.fromHtml(config.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            builder.setMessage(Html.fromHtml(config.message));
        }

        // Config custom layout
        if (config.customLayoutId != null) {
            LayoutInflater inflater = LayoutInflater.from(((Context) screen));
            // A null result skips the init action but is still passed to setView.
            View layout = inflater.inflate(config.customLayoutId, null);

            if (layout != null && config.initCustomLayoutAction != null) {
                try {
                    // A failing init action is only logged, and the dialog is still shown with the
                    // layout as far as it got initialized.
                    config.initCustomLayoutAction.init(layout);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, () -> "Error initializing the custom view of the dialog", ex);
                }
            }
            builder.setView(layout);
        }

        // Config actions
        builder.setPositiveButton(config.positiveActionText, generateSimpleClickListener(config.positiveActionRunnable));
        // A null runnable gives a listener that does nothing, so that button only closes the
        // dialog.
        builder.setNegativeButton(config.negativeActionText, generateSimpleClickListener(config.negativeActionRunnable));
        builder.setNeutralButton(config.neutralActionText, generateSimpleClickListener(config.neutralActionRunnable));

        // Config cancel runnable
        builder.setOnCancelListener(generateSimpleCancelListener(config.cancelActionRunnable));

        // Config cancelable
        builder.setCancelable(config.cancelable);

        // Creating and showing the dialog is posted to the UI thread, so this method can return
        // before the dialog appears.
        buildAndDisplayDialog(screen, builder);
    }

    @Override
    public ProgressDialogHandler showProgressDialog(Screen screen, String title, String message) {
        // The remaining config defaults apply: an indeterminate spinner that cannot be cancelled.
        ProgressDialogConfig config = new ProgressDialogConfig();
        config.title = title;
        config.message = message;
        return showProgressDialog(screen, config);
    }

    @Override
    public ProgressDialogHandler showProgressDialog(Screen screen, ProgressDialogConfig config) {
        // Unlike the config alert path, this dialog is built and shown on the calling thread, and
        // Android expects dialogs to be shown from the UI thread.
        ProgressDialog dialog = new ProgressDialog(((Context) screen));

        dialog.setTitle(config.title);
        dialog.setMessage(config.message);
        dialog.setIndeterminate(config.indeterminate);
        // Indeterminate selects the spinner. Otherwise a horizontal bar is measured against
        // maxValue, e.g. maxValue 200 and setProgress(50) fills a quarter of the bar.
        dialog.setProgressStyle(config.indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(config.maxValue);
        // The cancel listener can only fire when cancelable is true.
        dialog.setCancelable(config.cancelable);
        dialog.setOnCancelListener(generateSimpleCancelListener(config.cancelActionRunnable));

        dialog.show();

        // The caller keeps the handler to update progress and to dismiss the dialog, which is not
        // cancelable by default.
        return generateProgressDialogHandler(dialog);
    }

    /**
     * Shows a caller-supplied view with no buttons and returns the dialog so the caller can
     * dismiss it. run fires only when the dialog is cancelled, and the dialog is shown on the
     * calling thread rather than posted.
     */
    public AlertDialog showAlertDialog(Screen screen,
                                       String title,
                                       View cView,
                                       Runnable run) {

        AlertDialog.Builder builder = new AlertDialog.Builder(((Context) screen), R.style.AppCompatAlertDialogStyle);

        // Config title
        builder.setTitle(title);

        builder.setView(cView);

        builder.setOnCancelListener(generateSimpleCancelListener(run));

        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Common build and display surface
     * @param screen the screen the dialog is shown on
     * @param builder the builder of the dialog to show
     */
    private void buildAndDisplayDialog(Screen screen, AlertDialog.Builder builder) {
        // The Activity cast is needed for runOnUiThread and fails for any screen that is not an
        // Activity.
        Activity activity = (Activity) screen;
        activity.runOnUiThread(() -> {
            AlertDialog dialog = builder.create();
            dialog.show();

            try {
                // The message view is looked up only after show(), once the dialog's views exist;
                // a null lookup skips the link setup.
                if (dialog.findViewById(android.R.id.message) != null) {
                    TextView txtViewMessage = ((TextView) dialog.findViewById(android.R.id.message));
                    if (txtViewMessage != null) {
                        // this allows any links if present inside the dialog to be clickable
                        txtViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            } catch (Exception ex) {
                // The failure is logged and swallowed, so the dialog stays shown, only without
                // clickable links.
                Log.error(TAG_LOG, () -> "Cannot set the click callback of a link (if any) inside the dialog", ex);
            }
        });
    }

    //region
    //----------------- Unified Listener generators -----------------

    /**
     * Generates a Cancel Listener from a cancelable Runnable
     * @param runnable The cancelable Runnable that we want to generate the listener from
     * @return {@link DialogInterface.OnCancelListener} generated from the {@link Runnable}
     */
    private DialogInterface.OnCancelListener generateSimpleCancelListener(Runnable runnable) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A null runnable makes the cancel do nothing beyond closing the dialog.
                if (runnable != null) runnable.run();
            }
        };
    }

    /**
     * Generates a Click Listener from a cancelable Runnable
     * @param runnable The cancelable Runnable that we want to generate the listener from
     * @return {@link DialogInterface.OnClickListener} generated from the {@link Runnable}
     */
    private DialogInterface.OnClickListener generateSimpleClickListener(Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    /**
     * Generates a Click Listener from a {@link EditTextCallback} and can extract the provided text from the given {@link EditText}
     * @param editText The edit text to extract text from
     * @param editTextCallback The cancelable action to be run
     * @return {@link DialogInterface.OnClickListener} generated from the {@link EditTextCallback}
     */
    private DialogInterface.OnClickListener generateSimpleClickListener(EditText editText, EditTextCallback editTextCallback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editTextCallback != null) {
                    // The text is read at click time, so it reflects the user's edits rather than
                    // the default text.
                    editTextCallback.onCallback(editText.getText().toString());
                }
            }
        };
    }
    //endregion

    private ProgressDialogHandler generateProgressDialogHandler(ProgressDialog dialog) {
        // Exposes only dismiss and setProgress, both acting on this one dialog instance.
        return new ProgressDialogHandler() {
            @Override
            public void dismiss() {
                dialog.dismiss();
            }

            @Override
            public void setProgress(int progress) {
                dialog.setProgress(progress);
            }
        };
    }
}
