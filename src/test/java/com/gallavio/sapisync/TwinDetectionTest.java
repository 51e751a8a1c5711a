package com.gallavio.sapisync;

import com.gallavio.jobs.BackupJobsBase;
import com.gallavio.jobs.BackupPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * The first sync of a device recognises the items it holds that are already in the cloud (same
 * name and size): they are not uploaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class TwinDetectionTest extends BackupJobsBase {

    @Test public void pictureAlreadyInTheCloudIsNotUploadedAgain() throws Exception {
        byte[] picture = jpeg();
        server().createUser("mark", "secret13");
        BackupPeer.upload("mark", "secret13", "picture", "IMG_0005.jpg", picture);
        media.addPicture(new File(camera, "IMG_0005.jpg"), picture);
        media.addPicture(new File(camera, "IMG_0006.jpg"), new byte[] {1, 2, 3});
        home("mark", "secret13");
        assertTrue(waitFor(() -> pictures("mark", "secret13").contains("IMG_0006")));
        idle(2000);
        String pictures = pictures("mark", "secret13");
        assertEquals(pictures, 1, pictures.split("\"name\":\"IMG_0005.jpg\"").length - 1);
    }
}
