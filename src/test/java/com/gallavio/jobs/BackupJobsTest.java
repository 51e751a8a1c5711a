package com.gallavio.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.androidsync.R;
import com.gallavio.platform.PlatformFactory;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The back-up jobs, from the launcher and the login on: auto upload, watched folders, selective
 * upload, sync settings, reset, secure your stuff, free up space and items shared from other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    private BackupMediaStore media;
    private ServiceController<AutoSyncService> service;
    private int startId;
    private File camera;
    private File screenshots;

    @Before
    public void device() throws Exception {
        // The app keeps one database helper per name for the process; each test is a new device.
        java.lang.reflect.Field helpers = com.gallavio.platform.storage.DatabaseHelper.class.getDeclaredField("instances");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
        media = BackupMediaStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        com.gallavio.util.Log.lockLogLevel(com.gallavio.util.Log.DEBUG);
    }

    /** Runs the requests the app sent to AutoSyncService, as Android would. */
    private void runServices() {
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

    /** Lets the app work, running its service requests, until the condition holds or 15 s pass. */
    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 30; i++) {
            runServices();
            if (condition.call()) {
                return true;
            }
            idle(500);
        }
        return condition.call();
    }

    private Activity home(String user, String password) throws Exception {
        server().createUser(user, password);
        Activity home = loginToHome(user, password);
        assertEquals("AndroidMainScreen", home.getClass().getSimpleName());
        return home;
    }

    /** Chooses an entry of the home screen's side menu and returns the screen it opens. */
    private static Activity sideMenu(Activity home, int id) throws Exception {
        android.support.design.widget.NavigationView menu = home.findViewById(R.id.main_navigation);
        menu.getMenu().performIdentifierAction(id, 0);
        idle(500);
        return show(next(home));
    }

    /** Chooses an entry of the screen's options menu and returns the screen it opens, if any. */
    private static Activity optionsMenu(Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        idle(500);
        Activity n = next(a);
        return n != null ? show(n) : null;
    }

    /** Taps the view showing the text (or its first clickable parent); returns the screen it opens, if any. */
    private static Activity clickText(Activity a, String text) throws Exception {
        View v = findText(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(500);
        Activity n = next(a);
        return n != null ? show(n) : null;
    }

    private static View findText(View v, String text) {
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
    private static void network(boolean wifi) {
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
    private static Activity listRow(Activity a, int listId, int position) throws Exception {
        android.widget.ListView list = a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle(500);
        Activity n = next(a);
        return n != null ? show(n) : null;
    }

    private static String pictures(String user, String password) throws Exception {
        return BackupPeer.get(user, password, "media/picture", "get", "");
    }

    /** A small JPEG picture, as a camera writes. */
    static byte[] jpeg() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File findLog(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        for (File f : fs) {
            if (f.getName().equals("synclog.txt")) return f;
            File r = findLog(f);
            if (r != null) return r;
        }
        return null;
    }

    static void tree(android.view.View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) tree(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    static void dumpLog() throws Exception {
        System.out.println(new String(java.nio.file.Files.readAllBytes(findLog(Environment.getExternalStorageDirectory().getParentFile()).toPath())));
    }

    @Test public void pictureOnTheDeviceIsUploadedAfterLogin() throws Exception {
        media.addPicture(new File(camera, "IMG_0001.jpg"), jpeg());
        home("carl", "secret3");
        assertTrue(waitFor(() -> pictures("carl", "secret3").contains("\"name\":\"IMG_0001.jpg\"")));
    }

    @Test public void backToHomeBringsTheServersItems() throws Exception {
        Activity home = home("dora", "secret4");
        assertTrue(waitFor(() -> texts(home).contains("No items yet")));
        BackupPeer.upload("dora", "secret4", "picture", "BEACH.jpg", jpeg());
        // the user leaves the app and comes back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(waitFor(() -> !texts(home).contains("No items yet")));
    }

    /** Chooses the upload action of the selective upload screen's selection. */
    private static void uploadSelection(Activity upload) throws Exception {
        ((AndroidSelectiveUploadScreen) upload).getActionMode().getMenu()
                .performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
    }

    @Test public void secureYourStuffBacksUpUnprotectedItems() throws Exception {
        media.addPicture(new File(screenshots, "SHOT_1.jpg"), jpeg());
        Activity home = home("eric", "secret5");
        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        Activity secure = listRow(device, R.id.act_thisdevice_selection_listview, 0);
        assertTrue(waitFor(() -> texts(secure).contains("1 item not backed up")));
        click(secure, R.id.thisdevice_selective_upload_gallery);
        Activity upload = show(next(secure));
        waitFor(() -> upload.findViewById(R.id.toolbar_progress_spinner).getVisibility() != View.VISIBLE);
        shadowOf(upload).clickMenuItem(R.id.menuid_multiselect_selectall);
        uploadSelection(upload);
        assertTrue(waitFor(() -> pictures("eric", "secret5").contains("\"name\":\"SHOT_1.jpg\"")));
    }

    @Test public void selectiveUploadSendsTheChosenItemOnly() throws Exception {
        media.addPicture(new File(screenshots, "SHOT_1.jpg"), jpeg());
        media.addPicture(new File(screenshots, "SHOT_2.jpg"), jpeg());
        Activity home = home("fred", "secret6");
        Activity upload = optionsMenu(home, R.id.menuid_fullsource_upload);
        RecyclerView grid = upload.findViewById(R.id.fullsource_gridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 2));
        grid.getChildAt(0).performClick();
        uploadSelection(upload);
        assertTrue(waitFor(() -> pictures("fred", "secret6").contains("SHOT_")));
        idle(2000);
        String pictures = pictures("fred", "secret6");
        assertEquals(pictures, 1, pictures.split("\"name\":\"SHOT_").length - 1);
    }

    @Test public void watchedFolderItemsAreBackedUp() throws Exception {
        media.addPicture(new File(screenshots, "SHOT_1.jpg"), jpeg());
        Activity home = home("gina", "secret7");
        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        Activity secure = listRow(device, R.id.act_thisdevice_selection_listview, 0);
        Activity folders = optionsMenu(secure, R.id.menuid_secure_your_stuff_watchfolders);
        ListView list = folders.findViewById(R.id.watchfolders_listview);
        assertEquals("Screenshots", ((TextView) list.getChildAt(0).findViewById(R.id.lay_watchfolder_buckets_name)).getText());
        list.getChildAt(0).findViewById(R.id.lay_watchfolder_buckets_switch).performClick();
        media.addPicture(new File(screenshots, "SHOT_2.jpg"), jpeg());
        assertTrue(waitFor(() -> !texts(home).contains("No items yet")));
    }

    @Test public void bandwidthSaverUploadsOnWifiOnly() throws Exception {
        network(false);
        media.addPicture(new File(camera, "IMG_0002.jpg"), jpeg());
        Activity home = home("hugo", "secret8");
        Activity configuration = sideMenu(home, R.id.menuid_mainscreen_configuration);
        Activity settings = clickText(configuration, "Settings");
        ((Spinner) settings.findViewById(R.id.settings_spibandwidthsaver)).setSelection(0);
        settings.onBackPressed();
        // the first sync runs on mobile data
        runServices();
        idle(4000);
        assertFalse(pictures("hugo", "secret8").contains("IMG_0002"));
        network(true);
        assertTrue(waitFor(() -> pictures("hugo", "secret8").contains("IMG_0002")));
    }

    @Test public void freeUpSpaceRemovesBackedUpItems() throws Exception {
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        File picture = media.addPicture(new File(camera, "IMG_0003.jpg"), jpeg(), monthAgo);
        Activity home = home("ines", "secret9");
        assertTrue(waitFor(() -> pictures("ines", "secret9").contains("IMG_0003")));
        // the app has recorded the upload
        assertTrue(waitFor(() -> PlatformFactory.getSpaceSaver().computeSpaceSaverInfo().getSpace() > 0));
        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        Activity expand = listRow(device, R.id.act_thisdevice_selection_listview, 1);
        click(expand, R.id.expandphone_welcome_start_btn);
        assertTrue(waitFor(() -> expand.findViewById(R.id.expandphone_clear_button).getVisibility() == View.VISIBLE));
        click(expand, R.id.expandphone_clear_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !picture.exists()));
        assertTrue(pictures("ines", "secret9").contains("IMG_0003"));
    }

    @Test public void itemSharedByAnotherAppIsBackedUp() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download/PARTY.jpg");
        media.addPicture(download, jpeg());
        home("jane", "secret10");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, media.pictureUri(download));
        Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();
        assertTrue(waitFor(() -> pictures("jane", "secret10").contains("\"name\":\"PARTY.jpg\"")));
    }
}
