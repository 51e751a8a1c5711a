/*
 * Checks automatic uploads through the shared BackupJobsBase setup: its media store, its waitFor
 * loop and its runServices. The first test adds a picture before login and waits for it on the
 * server. It then opens and closes the upload screen, adds a second picture and advances the main
 * looper 30 s before waiting for that one too. Finally it checks the first upload happened exactly
 * once and its bytes match the file. The second test shares a PDF to AndroidReceiveShare so its
 * folder is watched, then writes another file there and fires the observer's write event by hand.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.gallavio.android.activities.AndroidReceiveShare;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * runs, or a new document in a watched folder, goes up after the push delay.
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
        // Counts occurrences by splitting: one match gives two pieces, so length - 1 is 1; a match
        // at the very end would give no trailing piece and be undercounted.
        assertEquals(pictures, 1, pictures.split("\"name\":\"IMG_0001.jpg\"").length - 1);
        // The lazy .*? takes the first "url" after the name, so the url must follow the name
        // within the same record.
        Matcher url = Pattern.compile("\"name\":\"IMG_0001.jpg\".*?\"url\":\"([^\"]+)\"").matcher(pictures);
        assertTrue(url.find());
        // Downloads the stored picture from the server and requires it to be byte-for-byte the
        // file written on the device.
        assertArrayEquals(Files.readAllBytes(first.toPath()), readAll(new URL(url.group(1))));
    }

    @Test public void newDocumentInAWatchedFolderIsUploaded() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/NOTES.pdf");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "notes".getBytes());
        home("dave", "secret5");
        // the user backs up a document of the folder, which the app then watches
        Robolectric.buildActivity(AndroidReceiveShare.class, new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))).setup();
        assertTrue(waitFor(() -> documents("dave", "secret5").contains("\"name\":\"NOTES.pdf\"")));
        File report = new File(notes.getParentFile(), "REPORT.pdf");
        Files.write(report.toPath(), "report".getBytes());
        // Must come after the share has been handled, because fileWritten reads the service's
        // observers, and service is only set once runServices has started it.
        fileWritten(report);
        runServices();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> documents("dave", "secret5").contains("\"name\":\"REPORT.pdf\"")));
    }

    private static String documents(String user, String password) throws Exception {
        // Lists the account's documents as the server returns them, as raw text for contains
        // checks.
        return BackupPeer.get(user, password, "media/file", "get", "");
    }

    private static byte[] readAll(URL url) throws Exception {
        try (java.io.InputStream in = url.openStream()) {
            // readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        }
    }
}
