package com.gallavio.jobs;

import android.app.Activity;
import android.view.View;
import com.gallavio.androidsync.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.JobsDriver.*;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void dumpLog() throws Exception {
        java.io.File f = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "logs/synclog.txt");
        System.out.println(new String(java.nio.file.Files.readAllBytes(f.toPath())));
    }
    @Test public void explore() throws Exception {
        com.gallavio.util.Log.lockLogLevel(com.gallavio.util.Log.TRACE);
        newPictures("carol", "secret3", 2);
        Activity home = home("carol", "secret3");
        views(home, com.gallavio.android.mediatype.picture.PictureMosaicThumbnailView.class).get(0).performClick();
        idle(500);
        Activity viewer = next(home);
        System.out.println("MARK edit");
        click(viewer, R.id.menuid_fragment_edit);
        idle(3000);
        android.content.Intent in = org.robolectric.Shadows.shadowOf(viewer).getNextStartedActivityForResult() == null ? null : null;
        org.robolectric.shadows.ShadowActivity.IntentForResult r = org.robolectric.Shadows.shadowOf(viewer).getNextStartedActivityForResult();
        System.out.println("[edit] " + (r == null ? null : r.intent + " " + r.intent.getExtras() + " " + r.requestCode));
        android.content.Intent x = null, e;
        while ((e = org.robolectric.Shadows.shadowOf(viewer).getNextStartedActivity()) != null) if (x == null) x = e;
        android.net.Uri uri = x.getData();
        java.nio.file.Files.write(new java.io.File(uri.getPath()).toPath(), jpeg(77));
        System.out.println("MARK result");
        org.robolectric.Shadows.shadowOf(viewer).receiveResult(x, Activity.RESULT_OK, new android.content.Intent().putExtra("extra-output-uri", uri));
        idle(5000);
        runServices(viewer);
        idle(3000);
        dumpLog();
    }
}
