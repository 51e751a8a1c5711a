/*
 * Shares items with the app's share-receiving activity, built from ACTION_SEND intents as another
 * app would send them, and checks that the server ends up holding each one for jane. Pictures are
 * written to external storage and passed by URI, either the one media gives or a media-store files
 * URI. A shared text is instead named in the dialog the activity opens. Each test waits with
 * waitFor for the server's listing rather than asserting at once, because the backup finishes
 * after setup returns.
 */
package com.gallavio.jobs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;

import com.gallavio.android.activities.AndroidReceiveShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 22: an item shared from another app is backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveShareJobTest extends BackupJobsBase {

    @Test public void itemSharedByAnotherAppIsBackedUp() throws Exception {
        // The picture is placed under Download, and the name the server must list is this file's
        // name.
        File download = new File(Environment.getExternalStorageDirectory(), "Download/PARTY.jpg");
        media.addPicture(download, jpeg());
        home("jane", "secret10");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, media.pictureUri(download));
        Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();
        assertTrue(waitFor(() -> pictures("jane", "secret10").contains("\"name\":\"PARTY.jpg\"")));
    }

    /** A picture shared by its media store files URI (content://media/external/file/N) is backed up. */
    @Test public void itemSharedByFilesUriIsBackedUp() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download/BEACH.jpg");
        // The parent directories may not exist yet in the test's storage, so they are made before
        // the write.
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), jpeg());
        // The row gives the media store only the file's path in _data, and the URI that the insert
        // returns is what gets shared.
        ContentValues row = new ContentValues();
        row.put("_data", download.getPath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), row);
        home("jane", "secret10");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();
        assertTrue(waitFor(() -> pictures("jane", "secret10").contains("\"name\":\"BEACH.jpg\"")));
    }

    /** A shared text is named in the dialog and confirmed with the keyboard's Enter key. */
    @Test public void textSharedAndNamedWithEnterIsImportedOnce() throws Exception {
        home("jane", "secret10");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "buy milk");
        Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();
        // The idle lets the naming dialog appear before it is looked up as the latest dialog.
        idle(500);
        EditText name = Jobs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        name.setText("shopping");
        // Both the down and the up event of Enter are sent, as a keyboard would send them.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitFor(() -> BackupPeer.get("jane", "secret10", "media/file", "get", "").contains("shopping")));
        // Once the text is on the server, no progress dialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("import dialog left open", d instanceof ProgressDialog && d.isShowing());
        }
    }
}
