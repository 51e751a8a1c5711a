package com.gallavio.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.androidsync.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.Callable;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the back-up job tests share: the device (its media store, storage permission and camera
 * folder), the requests the app sends to AutoSyncService run as Android would, the user's taps on
 * menus and lists, and the server seen as another device of the user. Each job test is its own
 * class, so that it runs in its own JVM from the launcher on.
 */
public abstract class BackupJobsBase {

    protected BackupMediaStore media;
    protected ServiceController<AutoSyncService> service;
    protected int startId;
    protected File camera;
    protected File screenshots;

    @Before
    public void device() throws Exception {
        media = BackupMediaStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
    }

    /** Runs the requests the app sent to AutoSyncService, as Android would. */
    protected void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!AutoSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(AutoSyncService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Tells the app's observer of the file's folder that the file was written, as Android does
     * (Robolectric's file observer reports no CLOSE_WRITE).
     */
    protected void fileWritten(File file) {
        java.util.Map<String, android.os.FileObserver> observers =
                org.robolectric.util.ReflectionHelpers.getField(service.get(), "directoryObservers");
        observers.get(file.getParent()).onEvent(android.os.FileObserver.CLOSE_WRITE, file.getName());
    }

    /** Lets the app work, running its service requests, until the condition holds or 15 s pass. */
    protected boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 30; i++) {
            runServices();
            if (condition.call()) {
                return true;
            }
            idle(500);
        }
        return condition.call();
    }

    protected Activity home(String user, String password) throws Exception {
        server().createUser(user, password);
        Activity home = loginToHome(user, password);
        assertEquals("AndroidMainScreen", home.getClass().getSimpleName());
        return home;
    }

    /** Chooses an entry of the home screen's side menu and returns the screen it opens. */
    protected static Activity sideMenu(Activity home, int id) throws Exception {
        android.support.design.widget.NavigationView menu = home.findViewById(R.id.main_navigation);
        menu.getMenu().performIdentifierAction(id, 0);
        idle(500);
        return show(next(home));
    }

    /** Chooses an entry of the screen's options menu and returns the screen it opens, if any. */
    protected static Activity optionsMenu(Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        idle(500);
        Activity n = next(a);
        return n != null ? show(n) : null;
    }

    /** Taps the view showing the text (or its first clickable parent); returns the screen it opens, if any. */
    protected static Activity clickText(Activity a, String text) throws Exception {
        View v = findText(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(500);
        Activity n = next(a);
        return n != null ? show(n) : null;
    }

    protected static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Puts the device on Wi-Fi or on mobile data, and tells the app as Android would. */
    protected static void network(boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED,
                wifi ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE,
                0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /** Taps the row of the list and returns the screen it opens, if any. */
    protected static Activity listRow(Activity a, int listId, int position) throws Exception {
        android.widget.ListView list = a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle(500);
        Activity n = next(a);
        return n != null ? show(n) : null;
    }

    protected static String pictures(String user, String password) throws Exception {
        return BackupPeer.get(user, password, "media/picture", "get", "");
    }

    /** A small JPEG picture, as a camera writes. */
    public static byte[] jpeg() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }


    /** Chooses the upload action of the selective upload screen's selection. */
    protected static void uploadSelection(Activity upload) throws Exception {
        ((AndroidSelectiveUploadScreen) upload).getActionMode().getMenu()
                .performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
    }
}
