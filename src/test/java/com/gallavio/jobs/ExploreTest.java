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
        ((android.support.design.widget.TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        idle(1000);
        show(home);
        System.out.println("MARK create");
        menu(home, R.id.menuid_label_create);
        System.out.println("[dialog] " + dialogTexts());
        typeInDialog("Trip");
        tapInDialog("OK");
        Activity picker = nextForResult(home);
        System.out.println("[picker] " + picker);
        show(picker); dump(picker);
        views(picker, com.gallavio.android.mediatype.picture.PictureThumbnailView.class).get(0).performClick();
        idle(500);
        show(picker);
        menu(picker, R.id.menuid_pick_items_from_source_done);
        System.out.println("[finish] " + picker.isFinishing());
        returnResult(home, picker);
        idle(3000);
        show(home);
        ServerClient c = new ServerClient(com.gallavio.android.AppDriver.server(), "carol", "secret3");
        System.out.println("[labels] " + c.call("label", "get", null));
        dumpLog();
    }
}
