package com.gallavio.jobs;

import android.app.Activity;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 15: a picture on the device is uploaded after login, once; a picture taken while the app
 * runs goes up after the push delay.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadJobTest extends BackupJobsBase {

    @Test public void pictureOnTheDeviceIsUploadedAfterLogin() throws Exception {
        File first = media.addPicture(new File(camera, "IMG_0001.jpg"), jpeg());
        Activity home = home("carl", "secret3");
        assertTrue(waitFor(() -> pictures("carl", "secret3").contains("\"name\":\"IMG_0001.jpg\"")));
        // the upload screen checks the device's items again
        optionsMenu(home, R.id.menuid_fullsource_upload).onBackPressed();
        media.addPicture(new File(camera, "IMG_0002.jpg"), jpeg());
        runServices();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> pictures("carl", "secret3").contains("\"name\":\"IMG_0002.jpg\"")));
        String pictures = pictures("carl", "secret3");
        assertEquals(pictures, 1, pictures.split("\"name\":\"IMG_0001.jpg\"").length - 1);
        Matcher url = Pattern.compile("\"name\":\"IMG_0001.jpg\".*?\"url\":\"([^\"]+)\"").matcher(pictures);
        assertTrue(url.find());
        assertArrayEquals(Files.readAllBytes(first.toPath()), readAll(new URL(url.group(1))));
    }

    private static byte[] readAll(URL url) throws Exception {
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
