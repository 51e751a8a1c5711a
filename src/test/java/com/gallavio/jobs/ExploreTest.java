package com.gallavio.jobs;

import android.app.Activity;
import android.view.View;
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
        userWithPictures("carol", "secret3", 2);
        Activity home = homeWithItems("carol", "secret3");
        View thumb = views(home, com.gallavio.android.mediatype.picture.PictureMosaicThumbnailView.class).get(0);
        System.out.println("MARK tap");
        thumb.performClick();
        idle(1000);
        Activity viewer = next(home);
        System.out.println("[viewer] " + viewer);
        if (viewer != null) { show(viewer); dump(viewer); }
        dumpLog();
    }
}
