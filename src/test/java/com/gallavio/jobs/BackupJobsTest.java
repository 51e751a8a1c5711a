package com.gallavio.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.gallavio.android.services.AutoSyncService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

    private MediaStoreFixture media;
    private ServiceController<AutoSyncService> service;
    private int startId;
    private File camera;

    @Before
    public void device() throws Exception {
        // The app keeps one database helper per name for the process; each test is a new device.
        java.lang.reflect.Field helpers = com.gallavio.platform.storage.DatabaseHelper.class.getDeclaredField("instances");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
        media = MediaStoreFixture.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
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

    private static String pictures(String user, String password) throws Exception {
        return Server.get(user, password, "media/picture", "get", "");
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
        Server.upload("dora", "secret4", "picture", "BEACH.jpg", jpeg());
        // the user leaves the app and comes back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(waitFor(() -> !texts(home).contains("No items yet")));
    }
}
