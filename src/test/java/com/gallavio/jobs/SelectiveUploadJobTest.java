/*
 * Robolectric test that two screenshots on the device can be uploaded one at a time from the
 * full-source upload screen. It waits until the grid shows both, taps the first, and uploads the
 * selection. It then waits for any uploaded screenshot to reach the server and idles further so
 * that a wrongly sent second one would arrive too. Only then does it count the names in the
 * listing.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 17: selective upload sends the chosen items only.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectiveUploadJobTest extends BackupJobsBase {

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
        // Splitting on the marker gives one more part than there are matches: one upload gives two
        // parts, hence 1; two uploads would give 3, hence 2. The listing itself is the failure
        // message.
        assertEquals(pictures, 1, pictures.split("\"name\":\"SHOT_").length - 1);
    }
}
