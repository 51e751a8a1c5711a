/*
 * Builds common dialogs inside a retained DialogFragment. The static Factory methods put the type,
 * texts, labels and cancelable flag into the arguments Bundle, and keep listeners, the views
 * factory and any EditText in instance fields. onCreateDialog reads the type back and builds the
 * matching AlertDialog or ProgressDialog from both sources. setRetainInstance keeps those fields
 * across configuration changes. Each built dialog gets a show listener that reflects into the
 * dialog to find its title view and paints the plain View children under that view's root with the
 * accent color.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallavio.androidsync.R;
import com.gallavio.util.Log;

import java.lang.reflect.Field;

/**
 * Helper to create most frequent and customable dialogs
 *
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG_LOG = AlertDialogFragment.class.getCanonicalName();

    /**
     * Keys into the arguments Bundle, shared by the Factory methods and onCreateDialog; a key that
     * a factory leaves out reads back as null for strings and false for booleans.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_POSITIVE_LABEL = "positiveLabel";
    private static final String KEY_NEGATIVE_LABEL = "negativeLabel";
    private static final String KEY_NEUTRAL_LABEL = "neutralLabel";
    private static final String KEY_INDETERMINATED_PROGRESS = "indeterminateProgress";
    private static final String KEY_CANCELABLE = "cancelable";

    /**
     * Values stored under KEY_TYPE by the Factory methods; onCreateDialog switches on them.
     */
    private static final int DIALOG_INFO = 1;
    private static final int DIALOG_YESNO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_RAW = 4;
    private static final int DIALOG_EDITTEXT = 5;
    private static final int DIALOG_YESNONEUTRAL = 6;
    
    /**
     * Callbacks and the views factory are held in fields rather than in the arguments, so they
     * reach a rebuilt dialog only while this same instance is kept, as setRetainInstance arranges
     * across configuration changes.
     */
    DialogInterface.OnClickListener negativeClickListener;
    DialogInterface.OnClickListener positiveClickListener;
    DialogInterface.OnClickListener neutralClickListener;
    DialogInterface.OnCancelListener onCancelListener;
    /**
     * Applied only to progress dialogs.
     */
    DialogInterface.OnDismissListener onDismissListener;
    RawDialogViewsFactory viewsFactory;
    
    /**
     * Held per instance. It is set by createTwoQuestionWithInputDialog and read
     * when an edit-text dialog is built.
     */
    private EditText editText;

    /**
     * Supplies custom views: the one-argument body for informative and raw dialogs, the title for
     * raw and edit-text dialogs, and the EditText body for edit-text dialogs.
     */
    public static interface RawDialogViewsFactory {

        View createBodyView(FragmentActivity activity);

        View createTitleView(FragmentActivity activity);

		View createBodyView(FragmentActivity activity, EditText editText);

    }

    /**
     * Set only when an edit-text dialog is built; onPause dismisses it if it is showing and then
     * drops the reference.
     */
    private Dialog unrecoverableDlg;

    /**
     * Each method only configures the fragment, and nothing appears until the caller shows it
     * through a FragmentManager.
     */
    public static class Factory {

        /**
         * The dialog body comes from factory.createBodyView when the dialog is built, so factory
         * must be non-null.
         */
        public static DialogFragment createInformativeDialog(String title, String message,
                String neutralButtonLabel,
                OnClickListener neutralClickListener,
                RawDialogViewsFactory factory, boolean cancelable) {
            AlertDialogFragment dialog = newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_INFO);
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putString(KEY_NEUTRAL_LABEL, neutralButtonLabel);
            args.putBoolean(KEY_CANCELABLE, cancelable);
            dialog.setArguments(args);
            dialog.viewsFactory = factory;
            dialog.neutralClickListener = neutralClickListener;
            return dialog;
        }

        /**
         * Stored as not cancelable; the two labels and listeners become the positive and negative
         * buttons.
         */
        public static DialogFragment createYesNoDialog(String title, String message,
                String positiveButtonLabel, OnClickListener positiveClickListener,
                String negativeButtonLabel, OnClickListener negativeClickListener) {
            AlertDialogFragment dialog = newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_YESNO);
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putString(KEY_POSITIVE_LABEL, positiveButtonLabel);
            args.putString(KEY_NEGATIVE_LABEL, negativeButtonLabel);
            args.putBoolean(KEY_CANCELABLE, false);
            dialog.setArguments(args);
            dialog.positiveClickListener = positiveClickListener;
            dialog.negativeClickListener = negativeClickListener;
            return dialog;
        }

        /**
         * Like the yes/no dialog with a third, neutral button. It is stored as not cancelable, and
         * the cancel listener is kept both for onCancel and for the dialog itself.
         */
        public static DialogFragment createYesNoNeutralDialog(String title, String message,
                String positiveButtonLabel, OnClickListener positiveClickListener,
                String negativeButtonLabel, OnClickListener negativeClickListener,
                String neutralButtonLabel, OnClickListener neutralClickListener,
                OnCancelListener onCancelListener) {
            AlertDialogFragment dialog = newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_YESNONEUTRAL);
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putString(KEY_POSITIVE_LABEL, positiveButtonLabel);
            args.putString(KEY_NEGATIVE_LABEL, negativeButtonLabel);
            args.putString(KEY_NEUTRAL_LABEL, neutralButtonLabel);
            args.putBoolean(KEY_CANCELABLE, false);
            dialog.setArguments(args);
            dialog.positiveClickListener = positiveClickListener;
            dialog.negativeClickListener = negativeClickListener;
            dialog.neutralClickListener = neutralClickListener;
            dialog.onCancelListener = onCancelListener;
            return dialog;
        }

        /**
         * An empty or null title or message is left out of the Bundle, so onCreateDialog skips it.
         * The dialog is cancelable only when a cancel listener is given. For example,
         * createProgressDialog("", "Loading", true, null) stores only the message, the
         * indeterminate flag and cancelable false.
         */
        public static DialogFragment createProgressDialog(String title, String message,
                boolean indeterminateProgress, OnCancelListener onCancelListener) {
            AlertDialogFragment dialog = newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_PROGRESS);
            if (!TextUtils.isEmpty(title)) {
                args.putString(KEY_TITLE, title);
            }
            if (!TextUtils.isEmpty(message)) {
                args.putString(KEY_MESSAGE, message);
            }
            args.putBoolean(KEY_INDETERMINATED_PROGRESS, indeterminateProgress);
            args.putBoolean(KEY_CANCELABLE, onCancelListener != null);
            dialog.setArguments(args);
            dialog.onCancelListener = onCancelListener;
            return dialog;
        }

        /**
         * Title and body both come from viewsFactory, which must be non-null; the dialog is
         * cancelable exactly when onCancelListener is non-null.
         */
        public static DialogFragment createRawDialog(RawDialogViewsFactory viewsFactory,
                OnCancelListener onCancelListener) {
            AlertDialogFragment dialog = newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_RAW);
            args.putBoolean(KEY_CANCELABLE, onCancelListener != null);
            dialog.setArguments(args);
            dialog.viewsFactory = viewsFactory;
            dialog.onCancelListener = onCancelListener;
            return dialog;
        }
        
        /**
         * Builds a dialog whose body wraps input. input must be non-null, because onCreateDialog
         * moves its cursor unconditionally; viewsFactory may be null, in which case no custom
         * title or body is set.
         */
        public static DialogFragment createTwoQuestionWithInputDialog(String title,
        		RawDialogViewsFactory viewsFactory, OnCancelListener onCancelListener,
        		EditText input) {
            AlertDialogFragment dialog = newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_EDITTEXT);
            args.putBoolean(KEY_CANCELABLE, onCancelListener != null);
            // The input goes into the instance field, not the arguments, so each edit-text dialog
            // uses the EditText given when it was created.
            dialog.editText = input;
            args.putString(KEY_TITLE, title);
            dialog.setArguments(args);
            dialog.viewsFactory = viewsFactory;
            dialog.onCancelListener = onCancelListener;
            return dialog;
        }
    }

    static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, and so its listener fields, across configuration changes instead of
        // recreating it empty.
        setRetainInstance(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Forwards cancellation to the listener the factory stored; a null listener means no
        // callback.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the fragment came from a Factory method; without arguments, getArguments returns
        // null and this line throws.
        int type = getArguments().getInt(KEY_TYPE);
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        boolean cancelable;
        boolean indeterminateProgress;

        Dialog dialog;
        switch (type) {
            case DIALOG_YESNO: {
                // Plain title
                cancelable = getArguments().getBoolean(KEY_CANCELABLE);
                String positiveButtonLabel = getArguments().getString(KEY_POSITIVE_LABEL);
                String negativeButtonLabel = getArguments().getString(KEY_NEGATIVE_LABEL);
                
                dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(positiveButtonLabel, positiveClickListener)
                    .setNegativeButton(negativeButtonLabel, negativeClickListener)
                    .create();
                break;
            }
            // Wraps the activity in the base_alert_dialog theme so this dialog kind uses that
            // style.
            case DIALOG_YESNONEUTRAL:
            	String positiveButtonLabeln = getArguments().getString(KEY_POSITIVE_LABEL);
            	String negativeButtonLabeln = getArguments().getString(KEY_NEGATIVE_LABEL);
            	String neutralButtonLabeln = getArguments().getString(KEY_NEUTRAL_LABEL);
                cancelable = getArguments().getBoolean(KEY_CANCELABLE);
                
                ContextThemeWrapper wrappedContext =
                        new ContextThemeWrapper(getActivity(), R.style.base_alert_dialog);
            	
	            AlertDialog mBuilder = new AlertDialog.Builder(wrappedContext).setTitle(title)
	                    .setMessage(message)
	                    .setCancelable(cancelable)
	                    .setOnCancelListener(onCancelListener)
	                    .setPositiveButton(positiveButtonLabeln, positiveClickListener)
	                    .setNegativeButton(negativeButtonLabeln, negativeClickListener)
	                    .setNeutralButton(neutralButtonLabeln, neutralClickListener)
	                    .create();
	            dialog = mBuilder;
            	
            	break;
            // Built from the factory's body view and the cancelable flag.
            case DIALOG_INFO: {
                // Custom body
                cancelable = getArguments().getBoolean(KEY_CANCELABLE);
                String neutralButtonLabel = getArguments().getString(KEY_NEUTRAL_LABEL);
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setView(viewsFactory.createBodyView(getActivity()));
                b.setCancelable(cancelable);
                dialog = b.create();
            	break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                if (!TextUtils.isEmpty(title)) {
                    progressDialog.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    progressDialog.setMessage(message);
                }
                indeterminateProgress = getArguments().getBoolean(KEY_INDETERMINATED_PROGRESS);
                progressDialog.setIndeterminate(indeterminateProgress);
                cancelable = getArguments().getBoolean(KEY_CANCELABLE);
                progressDialog.setCancelable(cancelable);
                progressDialog.setOnDismissListener(onDismissListener);
                progressDialog.setOnCancelListener(onCancelListener);
                // Indeterminate progress shows a spinner, and determinate progress shows a
                // horizontal bar.
                progressDialog.setProgressStyle(indeterminateProgress
                        ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
                dialog = progressDialog;
                break;
            }
            case DIALOG_EDITTEXT: {
                cancelable = getArguments().getBoolean(KEY_CANCELABLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Without a views factory, the dialog gets no custom title or body.
                if (viewsFactory != null) {
                	builder.setCustomTitle(viewsFactory.createTitleView(getActivity()))
                		.setView(viewsFactory.createBodyView(getActivity(), editText));
                }
                dialog = builder.setCancelable(cancelable)
                        .setOnCancelListener(onCancelListener)
                        .create();
               	// Places the cursor after any text already in the field, for example after the
               	// fifth character of "hello", so typing appends; editText must have been set by
               	// the factory method.
               	editText.setSelection(editText.getText().length());

                // Asks for the soft keyboard to open when the dialog window gains focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // Remembered so that onPause can dismiss it while it is showing.
                unrecoverableDlg = dialog;
            	break;
            }
            case DIALOG_RAW: {
                cancelable = getArguments().getBoolean(KEY_CANCELABLE);
                dialog = new AlertDialog.Builder(getActivity())
                    .setCustomTitle(viewsFactory.createTitleView(getActivity()))
                    .setView(viewsFactory.createBodyView(getActivity()))
                    .setCancelable(cancelable)
                    .setOnCancelListener(onCancelListener)
                    .create();
                break;
            }
            default:
                // Unknown types, including a missing KEY_TYPE read as 0, produce a null dialog,
                // and attachPainter then does nothing.
                dialog = null;
                break;
        }
        // Runs for every type, so each dialog gets the divider tint when shown.
        attachPainter(dialog);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a showing edit-text dialog is dismissed here, and the field is then cleared so the
        // next pause skips it.
        if (unrecoverableDlg != null) {
            if (unrecoverableDlg.isShowing()) {
                unrecoverableDlg.dismiss();
                unrecoverableDlg = null;
            }
        }
    }

    /**
     * An OnShow listener is needed to repaint the divider. If the call
     * is made in onCreateDialog() the title view is not created yet.
     *
     * @param dialog the dialog to attach the painter to
     */
    public static void attachPainter(Dialog dialog) {
        // The attachment of the div painter.
        if (dialog != null) {
            // Replaces any show listener already on the dialog, since a Dialog holds only one at a
            // time.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    repaintDivider(dialogInterface);
                }
            });
        }
    }

    /**
     * Repaints the divider of the alert dialog by tinting every plain
     * android.view.View found under the root view of the dialog title.
     * Failures are logged and the dialog is left as it is.
     *
     * @param alert the view displayed by the alert dialog
     */
    private static void repaintDivider(DialogInterface alert) {
        try {
            View dialogTitleView = findTitleView(alert);
            if (dialogTitleView != null) {
                // The root view covers the whole dialog window, so tinting walks every view in it,
                // not just the title.
                View parent = dialogTitleView.getRootView();
                if (parent instanceof ViewGroup) {
                    tintViews((ViewGroup) parent);
                }
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to repaint the divider of the alert dialog, "
                        + "keeping as it is");
        }
    }

    private static View findTitleView(DialogInterface alert) {
        View dialogTitle = null;
        try {
            // Reflect into the AlertDialog to reach its title view
            Log.debug(TAG_LOG, "trying to set color");

            // getDeclaredField looks only at the dialog's own runtime class, so mAlert must be
            // declared there; otherwise the exception is caught below and null is returned.
            Class c = alert.getClass();
            Field[] p = c.getDeclaredFields();
            Field field;
            Log.debug(TAG_LOG, "trying to get mAlert field");

            field = c.getDeclaredField("mAlert");

            field.setAccessible(true);

            // The object read from mAlert is searched next for the title view fields.
            Object alertController = field.get(alert);

            c = alertController.getClass();

            Log.debug(TAG_LOG, "got alert controller class, exploring fields");
            field = null;
            Field[] f = c.getDeclaredFields();
            Log.debug(TAG_LOG, "got " + f.length + " fields");
            
            StringBuffer b = new StringBuffer();

            field = c.getDeclaredField("mTitleView");
            field.setAccessible(true);
            dialogTitle = (View) field.get(alertController);
            // Falls back to mCustomTitleView when mTitleView holds null, so a dialog with a custom
            // title still yields a view.
            if (dialogTitle == null) {
                Log.debug(TAG_LOG,
                         "dialogtitleview is null, trying with custom title");
                field = c.getDeclaredField("mCustomTitleView");
                field.setAccessible(true);
                dialogTitle = (LinearLayout) field.get(alertController);
            }
        } catch (Exception e) {
            Log.debug(TAG_LOG,
                    "unable to find the title view, returning null " + e);
            dialogTitle = null;
        }
        return dialogTitle;
    }

    /**
     * Walks the tree depth-first: each child group is searched before the child itself is tested.
     * Only views whose class is exactly android.view.View match, so subclasses such as TextView or
     * ImageView keep their background.
     */
    private static void tintViews(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                tintViews((ViewGroup) v);
            }
            if (v.getClass().getCanonicalName().equals("android.view.View")) {
                Log.debug(TAG_LOG, "child " + i + " is the one that should be tinted, and has id " + v.getId());

                // The accent color is read for each match and set as a solid background, replacing
                // any drawable the view had.
                int c = parent.getResources().getColor(R.color.accent);

                v.setBackgroundColor((c));

            }
        }

    }

    @Override
    public void onDestroyView() {
        // For a retained instance, the dialog's dismiss listener is cleared before the view goes
        // away, so dismissing the dialog during teardown does not call back into this fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

}
