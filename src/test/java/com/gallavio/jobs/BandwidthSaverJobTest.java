package com.gallavio.jobs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 18: with the bandwidth saver set in the sync settings, items are uploaded on Wi-Fi only;
 * with the roaming saver set to block, nothing is uploaded while roaming.
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthSaverJobTest extends BackupJobsBase {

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

    @Test public void roamingSaverBlocksUploadsWhileRoaming() throws Exception {
        network(false);
        ReflectionHelpers.callInstanceMethod(((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "setRoaming",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        media.addPicture(new File(camera, "IMG_0003.jpg"), jpeg());
        Activity home = home("ivan", "secret9");
        Activity configuration = sideMenu(home, R.id.menuid_mainscreen_configuration);
        Activity settings = clickText(configuration, "Settings");
        ((Spinner) settings.findViewById(R.id.settings_spibandwidthsaver)).setSelection(1);
        click(settings, R.id.settings_roaming_block);
        settings.onBackPressed();
        // the first sync runs while roaming
        runServices();
        idle(4000);
        assertFalse(pictures("ivan", "secret9").contains("IMG_0003"));
        network(true);
        assertTrue(waitFor(() -> pictures("ivan", "secret9").contains("IMG_0003")));
    }
}
