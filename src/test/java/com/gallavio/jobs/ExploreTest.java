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
        org.robolectric.Shadows.shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.Intent get = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("image/*");
        android.content.pm.ResolveInfo ri = home.getPackageManager().resolveActivity(get, 0);
        System.out.println("[resolve] " + ri);
        get.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity pick = org.robolectric.Robolectric.buildActivity(com.gallavio.android.activities.AndroidGetContentFromScreen.class, get).setup().get();
        idle(3000);
        show(pick); dump(pick);
        System.out.println("MARK pick");
        views(pick, com.gallavio.android.mediatype.picture.PictureThumbnailView.class).get(0).performClick();
        idle(3000);
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(pick);
        System.out.println("[result] " + pick.isFinishing() + " " + sa.getResultCode() + " " + sa.getResultIntent());
        if (sa.getResultIntent() != null) { android.net.Uri u = sa.getResultIntent().getData(); System.out.println("[uri] " + u);
          java.io.InputStream in = home.getContentResolver().openInputStream(u); System.out.println("[len] " + in.readAllBytes().length); }
        dumpLog();
    }
}
