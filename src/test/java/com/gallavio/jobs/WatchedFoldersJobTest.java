/*
 * Checks end to end that switching on a folder in the watch-folders screen backs up what lands in
 * it. The test walks from the home screen through the side menu, the first device row and the
 * options menu, then switches on the Screenshots row.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 16: the items of a folder the user chose to watch are backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchedFoldersJobTest extends BackupJobsBase {

    @Test public void watchedFolderItemsAreBackedUp() throws Exception {
        media.addPicture(new File(screenshots, "SHOT_1.jpg"), jpeg());
        Activity home = home("gina", "secret7");
        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        Activity secure = listRow(device, R.id.act_thisdevice_selection_listview, 0);
        Activity folders = optionsMenu(secure, R.id.menuid_secure_your_stuff_watchfolders);
        ListView list = folders.findViewById(R.id.watchfolders_listview);
        assertEquals("Screenshots", ((TextView) list.getChildAt(0).findViewById(R.id.lay_watchfolder_buckets_name)).getText());
        list.getChildAt(0).findViewById(R.id.lay_watchfolder_buckets_switch).performClick();
        // The second picture is added only after the switch is on, so the wait below sees the
        // watched folder's new item being handled.
        media.addPicture(new File(screenshots, "SHOT_2.jpg"), jpeg());
        assertTrue(waitFor(() -> !texts(home).contains("No items yet")));
    }
}
