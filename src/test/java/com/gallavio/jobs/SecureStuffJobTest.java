/*
 * Robolectric tests that drive the app's screens through the AppDriver helpers, with the device
 * media and screenshots folder inherited from BackupJobsBase. The first test adds one screenshot,
 * logs in, and opens the first row of This device. It waits for that screen to report one item not
 * backed up, then selects all in the gallery upload screen and uploads. It passes once the
 * server's picture listing names the file. The second test takes the secure-stuff screen through
 * its whole lifecycle, then reads the bus's private handlers by reflection.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.view.View;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: secure your stuff backs up the items not backed up yet.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStuffJobTest extends BackupJobsBase {

    @Test public void secureYourStuffBacksUpUnprotectedItems() throws Exception {
        media.addPicture(new File(screenshots, "SHOT_1.jpg"), jpeg());
        Activity home = home("eric", "secret5");
        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        Activity secure = listRow(device, R.id.act_thisdevice_selection_listview, 0);
        // waitFor returns a boolean, so the assertion fails if the count text never appears while
        // it polls.
        assertTrue(waitFor(() -> texts(secure).contains("1 item not backed up")));
        click(secure, R.id.thisdevice_selective_upload_gallery);
        Activity upload = show(next(secure));
        // The spinner wait is not asserted; it only holds back Select all until the list has
        // stopped loading.
        waitFor(() -> upload.findViewById(R.id.toolbar_progress_spinner).getVisibility() != View.VISIBLE);
        shadowOf(upload).clickMenuItem(R.id.menuid_multiselect_selectall);
        uploadSelection(upload);
        // The listing is matched as raw JSON text, so the name must appear exactly as the "name"
        // field.
        assertTrue(waitFor(() -> pictures("eric", "secret5").contains("\"name\":\"SHOT_1.jpg\"")));
    }

    @Test public void closedSecureYourStuffScreenGetsNoMoreMessages() throws Exception {
        home("ella", "secret6");
        org.robolectric.Robolectric.buildActivity(com.gallavio.android.activities.AndroidSecureStuffScreen.class)
                .setup().pause().stop().destroy();
        // handlers is a private field, read by reflection; the check relies on its toString naming
        // each registered handler's class.
        Object handlers = org.robolectric.util.ReflectionHelpers.getField(com.gallavio.util.bus.Bus.getInstance(), "handlers");
        assertFalse(handlers.toString().contains("SecureStuffScreenController"));
    }
}
