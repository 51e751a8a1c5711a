package com.gallavio.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 15: a picture on the device is uploaded after login.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadJobTest extends BackupJobsBase {

    @Test public void pictureOnTheDeviceIsUploadedAfterLogin() throws Exception {
        media.addPicture(new File(camera, "IMG_0001.jpg"), jpeg());
        home("carl", "secret3");
        assertTrue(waitFor(() -> pictures("carl", "secret3").contains("\"name\":\"IMG_0001.jpg\"")));
    }
}
