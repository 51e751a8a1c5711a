package com.gallavio.jobs;

import android.app.Activity;
import android.widget.Spinner;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 18: with the bandwidth saver set in the sync settings, items are uploaded on Wi-Fi only.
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
}
