/*
 * Tests that drive the logged-in app through Robolectric and check, by the texts the app shows or
 * posts as notifications, how it reacts to connectivity changes. Each test fakes a network state
 * by setting the ConnectivityManager's active network and sending the connectivity broadcast, then
 * lets the app work. The upload test also checks the server through SapiQuery, so a picture counts
 * as uploaded only once the server lists it.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Spinner;

import com.gallavio.androidsync.R;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.PhoneJobsDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications the app shows by itself, and the progress of its transfers.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private Application app;

    @Before
    public void freshProgram() throws Exception {
        // Runs before every test, so each test starts against a freshly started server and reads
        // the application instance of that test.
        server();
        app = RuntimeEnvironment.getApplication();
    }

    /** The texts of the notifications shown. */
    private List<String> notifications() {
        // Each notification becomes "title: text", so a test can check title and text together
        // with a single contains call.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        return texts;
    }

    /** The phone's data connection changes, and the system tells the apps. */
    private void mobileData(boolean roaming) throws Exception {
        // A connected mobile network; roaming can only be set afterwards, through reflection on
        // the instance.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, roaming));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast makes the app's connectivity receivers read the active network set just
        // above; without it the app would not see the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);
    }

    @Test
    public void roamingIsNotifiedWhileTheDataConnectionRoams() throws Exception {
        server().createUser("rob", "secret1");
        loginToHome("rob", "secret1");
        // The device's data roaming setting is turned on, so that data really flows while roaming;
        // the notification is expected only while the connection also reports roaming.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        mobileData(true);
        assertTrue(notifications().toString(), notifications().contains("Roaming: Data connections are used while roaming."));
        mobileData(false);
        // Back on a connection that does not roam, the same notification must be gone, not merely
        // replaced.
        assertFalse(notifications().toString(), notifications().contains("Roaming: Data connections are used while roaming."));
    }

    /** The phone moves to Wi-Fi or to mobile data, and the system tells the apps. */
    private void network(boolean wifi) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runServices(500);
    }

    /** Lets the app work, running the services it starts, until the condition holds or 15 s pass. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // At most 30 rounds of runServices(500), which is the 15 s of the comment above; the final
        // call decides the answer, so a condition met on the last round still counts.
        for (int i = 0; i < 30 && !condition.call(); i++) {
            runServices(500);
        }
        return condition.call();
    }

    @Test
    public void uploadProgressShowsWhatWaitsForWifi() throws Exception {
        // The picture must be in the device's media store before login, so the first backup scan
        // finds it while the phone is still on mobile data.
        BackupMediaStore media = BackupMediaStore.install();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // Mobile data from the start, so once uploads are limited to Wi-Fi the picture has to
        // wait.
        network(false);
        media.addPicture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0002.jpg"), JobsDriver.jpeg(2));
        server().createUser("ola", "secret1");
        Activity home = loginToHome("ola", "secret1");
        // uploads on Wi-Fi only
        Activity configuration = sideMenu(home, R.id.menuid_mainscreen_configuration);
        clickText(configuration, "Settings");
        Activity settings = next(configuration);
        ((Spinner) settings.findViewById(R.id.settings_spibandwidthsaver)).setSelection(0);
        settings.onBackPressed();
        ((BottomBar) home.findViewById(R.id.main_bottombar)).getTabWithId(R.id.tab_highlights).performClick();
        // The waiting state is shown on the highlights tab opened just above.
        assertTrue(texts(home).toString(), waitFor(() -> texts(home).contains("Waiting for Wi-Fi to upload")));

        network(true);
        // Only the server's own listing proves the upload; the app log is printed if it never
        // shows up.
        assertTrue(appLog(), waitFor(() -> new SapiQuery("ola", "secret1").call("media/picture", "get", null)
                .toString().contains("IMG_0002.jpg")));
        assertTrue(waitFor(() -> !texts(home).contains("Waiting for Wi-Fi to upload")));
    }
}
