package com.gallavio.jobs;

import android.content.Intent;
import android.os.Environment;

import com.gallavio.android.activities.AndroidReceiveShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 22: an item shared from another app is backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveShareJobTest extends BackupJobsBase {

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
