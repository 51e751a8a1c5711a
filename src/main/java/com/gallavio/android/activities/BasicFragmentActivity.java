package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.CustomApplication;
import com.gallavio.android.DI.AppComponent;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ScreenController;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.RunnableOnActivityResult;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity. It runs the screen controller through the lifecycle, reports sessions to the
 * monitor and keeps the visible-activity stack. It also shows pending dialogs on resume, runs
 * runnables on activity results and clears disposables on destroy.
 */
public abstract class BasicFragmentActivity extends AppCompatActivity implements RunnableOnActivityResult, Screen {

    private static final String TAG_LOG = BasicFragmentActivity.class.getSimpleName();

    protected ScreenController screenController;
    protected Monitor monitor = null;

    // Remember the pause status. This allows a task to check whether the app
    // is still in foreground or not.
    private boolean isPaused = false;

    // A dialog set to be shown on resume. It is set by showDialogOnResume()
    // and it is set to be null when it is actually displayed in the onResume()
    // method.
    private DialogFragment pendingDialogOnResume = null;
    private Map<Integer, Runnable> runnableMapForActivityResult = new HashMap<Integer, Runnable>();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses inject here, typically setting screenController, before any lifecycle
        // reporting happens.
        injectComponent(((CustomApplication) getApplication()).getAppComponent());
        monitor = Controller.getInstance().getMonitor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(screenController != null) {
            screenController.onResume(this);
        }

        isPaused = false;

        reportSessionToMonitor(this);
        // Added here and removed in onPause, so the stack holds only resumed activities.
        AppInitializer.i(this).getDisplayManager().addVisibleActivityOnStack(this);

        // If an operation set a dialog to be displayed when the application
        // is resumed, now it's time to do it.
        if (pendingDialogOnResume != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing pending dialog on resume");
            }
            AppInitializer.i(this).getDisplayManager()
                    .showDialogFragment(this, pendingDialogOnResume);
            // Cleared after showing, so each pending dialog is shown once.
            pendingDialogOnResume = null;
        }
        // Croutons are checked both on resume and whenever a fragment attaches. Subclasses opt in
        // through showCrouton.
        checkCrouton();
    }

    private void checkCrouton() {
        if(showCrouton()) {
            AppInitializer.i(this).getDisplayManager().showLastCrouton();
        }
    }

    protected boolean showCrouton() {
        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        checkCrouton();
    }

    protected void injectComponent(AppComponent component) {
        //override this method to inject dependencies to controller
    }

    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(BasicFragmentActivity.this).getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            HashMap<String, String> monitorExtras = getMonitorExtras();
            // Empty extras use the overload without extras. Otherwise the extras go along with the
            // screen.
            if (monitorExtras.size() == 0) {
                getMonitor().onActivityResumed((Screen)getUiScreen());
            } else {
                getMonitor().onActivityResumed((Screen) getUiScreen(), getMonitorExtras());
            }
        }
    }

    /**
     * Return an HashMap with extra fields that should be sent along with the current screen.
     * You can use these extra fields to store auxiliary information about the current screen.
     *
     * @return HaspMap with extra values that you want to send with current screen to the monitor.
     */
    protected HashMap<String, String> getMonitorExtras() {
        return new HashMap<String, String>();
    }

    protected Monitor getMonitor() {
        // Fetched lazily in case the lookup in onCreate returned null.
        if(monitor == null) {
            monitor = Controller.getInstance().getMonitor();
        }
        return monitor;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getMonitor() != null) {
            getMonitor().onActivityPaused(this);
        }

        if(screenController != null) {
            screenController.onPause();
        }

        // Set after the monitor and controller are told, so isPaused reads true only once pausing
        // is done.
        isPaused = true;

        AppInitializer.i(this).getDisplayManager().removeVisibleActivityFromStack(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(screenController != null) {
            screenController.onDestroy();
        }
        // Nulled so any later call to a lifecycle method skips the controller.
        screenController = null;

        // clear disposes current subscriptions but keeps the container usable for new ones.
        compositeDisposable.clear();
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Used to show a dialog in the onResume() method. The attribute is reset
     * to null in onResume() after the dialog is displayed.
     *
     * @param dialogToShow The dialog to be displayed on resume.
     */
    public void showDialogOnResume(DialogFragment dialogToShow) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showDialogOnResume");
        }
        // A later call replaces a dialog not yet shown. Only the last one is displayed.
        pendingDialogOnResume = dialogToShow;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper is applied only when the customization asks for a custom font.
        // This runs before onCreate.
        boolean isCustomFont = AppInitializer.i(newBase).getCustomization().isUsingCustomFont();
        super.attachBaseContext(isCustomFont ? CalligraphyContextWrapper.wrap(newBase) : newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (runnableMapForActivityResult.containsKey(requestCode)) {
                // The runnable runs only on RESULT_OK, but the entry is removed either way, so
                // each registration fires at most once.
                if (resultCode == RESULT_OK) {
                    runOnUiThread(runnableMapForActivityResult.get(requestCode));
                }
                runnableMapForActivityResult.remove(requestCode);
            }
        } catch (Exception ex){
            Log.error(TAG_LOG, () -> "Error handling the Runnable in onActivityResult", ex);
        }
    }

    @Override
    public void setRunnableForResult(Runnable runnable, int requestCode){
        // A null runnable is ignored and leaves any earlier entry for that request code in place.
        // A non-null one replaces it.
        if(runnable != null){
            runnableMapForActivityResult.put(requestCode, runnable);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AndroidDisplayManager dm = AppInitializer.i(this).getDisplayManager();
        Dialog result = null;
        // The display manager gets the first chance to build the dialog. The framework default is
        // used only when it returns null.
        if(dm != null) {
            result = dm.createDialog(id);
        }
        if (result == null) {
            result = super.onCreateDialog(id);
        }

        return result;
    }

    protected CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public abstract Controller.ScreenID getScreenId();
}
