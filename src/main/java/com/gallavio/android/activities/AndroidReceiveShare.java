/*
 * Imports content that other apps share into the application. Work starts only once storage
 * permission is available: onCreate calls initialize at once, or the permission callback does
 * after a grant. initialize then hands off to checkForShare. A share with text and no stream first
 * asks for a file name in a dialog, and everything else goes straight to startShare. startShare
 * shows a progress dialog and runs a MediaShare import on the UI thread. onShareComplete dismisses
 * that dialog and moves on to the splash screen.
 */
package com.gallavio.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.media.MediaShare;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles items shared to the application by other apps.
 * A text share asks for a file name before importing.
 */
public class AndroidReceiveShare extends BasicFragmentActivity implements Screen {

    private static final String TAG_LOG = AndroidReceiveShare.class.getSimpleName();

    private Controller controller = null;
    private AndroidDisplayManager manager;
    private Localization localization;
    
    private ProgressDialog progressDialog;
    private EditText filename;

    /**
     * Launch the share when starting the activity.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Detected a share");
        }

        // When requestStoragePermission returns false, initialization runs now; when it returns
        // true, it waits for onRequestPermissionsResult.
        if (!Permissions.Request.from(this).requestStoragePermission()) {
            initialize();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The current permission state is checked instead of grantResults, so the request code and
        // arrays do not affect the outcome.
        if (Permissions.Check.from(this).isStoragePermissionGranted()) {
            initialize();
        } else {
            // Without the permission nothing is imported, and the activity stays open.
            Permissions.Request.from(this).warnNotGranted();
        }
    }

    /**
     * Must run before checkForShare, because the dialogs and startShare read controller,
     * localization and manager.
     */
    private void initialize() {
        controller = Controller.getInstance();
        localization = controller.getLocalization();
        manager = (AndroidDisplayManager) (Controller.getInstance()).getDisplayManager();
        checkForShare(this);
    }

    private void checkForShare(final Screen screen){
        final Intent intent = getIntent();
        // Only a share that carries EXTRA_TEXT and no EXTRA_STREAM needs a file name, since there
        // is no file to take a name from; streams, and intents with neither extra, go directly to
        // startShare.
        if(!intent.getExtras().containsKey(Intent.EXTRA_STREAM) &&
            intent.getExtras().containsKey(Intent.EXTRA_TEXT)){
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Text Share detected, we need to ask for the filename");
            }
            // This one field is read by the OK action, the Enter key listener and the text
            // watcher, so all three see the same typed name.
            filename = new EditText(getApplicationContext());
            // The first Runnable runs on OK and the second on Cancel; the prompt text and the edit
            // field are passed last.
            manager.showDialogWithEditText(screen, localization.getLanguage("dialog_ok"),
                                                localization.getLanguage("dialog_cancel"),
                                                new Runnable() {
                public void run() {
                    // An empty name shows an error message instead of importing; the display
                    // manager is fetched again from the controller before showing it.
                    if (filename.getText().toString().equals("")) {
                        manager = (AndroidDisplayManager) (Controller.getInstance()).getDisplayManager();
                        manager.showMessage(screen, localization.getLanguage("share_error_empty_filename"));
                    } else { 
                        startShare(intent, filename.getText().toString(), screen);
                    }    
                };
            }, 
            new Runnable() {
                public void run(){
                    DisplayManager displayManager = controller.getDisplayManager();
                    // Cancel closes this screen without importing anything.
                    displayManager.hideScreen(AndroidReceiveShare.this);
                }
            },
            localization.getLanguage("share_filename"), filename);
            filename.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Only the ACTION_DOWN of Enter submits the name, so pressing and
                            // releasing the key starts the import once, not twice.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                break;
                            }
                            if (filename.getText().toString().equals("")) {
                                manager = (AndroidDisplayManager) (Controller.getInstance()).getDisplayManager();
                                manager.showMessage(screen, localization.getLanguage("share_error_empty_filename"));
                            } else { 
                                startShare(intent, filename.getText().toString(), screen);
                            }  
                            break;
                    }
                    // Returning false leaves the key event unconsumed, so the EditText still
                    // handles it normally.
                    return false;
                }
            });
            filename.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable text) {
                    String s = text.toString();
                    // Drop any character not allowed in file names
                    Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
                    Matcher m = pattern.matcher(s);
                    if(m.find()){
                        // Deleting from the Editable triggers this watcher again, so disallowed
                        // characters keep being removed until none remains. For
                        // example, "a:b" becomes "ab".
                        text.delete(m.start(), m.start() + 1);
                    }
                }
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }
            });
        } else {
            // A null file name tells MediaShare that no typed name applies to this share.
            startShare(intent, null, screen);
        }
    }

    /**
     * Nothing happens when the intent has no action, has no extras, or has an action other than
     * ACTION_SEND or ACTION_SEND_MULTIPLE; no dialog is shown, and the screen stays open.
     */
    private void startShare(final Intent intent, final String filename, final Screen screen){
        final String action = intent.getAction();

        //At least one parameter must be passed
        if (action != null && intent.getExtras() != null) {
            //Handle sharing via Android native
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                //Show the progress dialog
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is built on a context wrapped with the app's own style, so it
                        // follows that theme.
                        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(AndroidReceiveShare.this, R.style.gallavio);
                        String message = localization.getLanguage("receive_share_import_item");
                        
                        // The dialog is indeterminate and not cancelable, so it stays until
                        // onShareComplete dismisses it.
                        progressDialog =  ProgressDialog.show(wrappedContext, null, message, true, false);

                        // Import the shared items with an async task
                        MediaShare share = new MediaShare(AndroidReceiveShare.this, controller, intent, screen, filename);
                        share.execute();
                    }
                });
            }
        }
    }

    /**
     * Stop the progress dialog and start the splash screen.
     */
    public void onShareComplete(Intent originalIntent) {
        DisplayManager displayManager = controller.getDisplayManager();
        // Clearing the field after dismissing means a later call skips the dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        //The showScreen and hideScreen are in the given sequence to prevent onStop issue
        displayManager.showScreen(Controller.ScreenID.SPLASH_SCREEN_ID, originalIntent.getAction(), originalIntent.getCategories());
        displayManager.hideScreen(this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RECEIVE_SHARE_SCREEN_ID;
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

}
