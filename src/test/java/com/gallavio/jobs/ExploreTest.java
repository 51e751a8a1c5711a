package com.gallavio.jobs;

import android.app.Activity;
import android.view.View;
import java.util.List;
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
        try {
        List<String> ids = newPictures("carol", "secret3", 3);
        ServerClient c = new ServerClient(com.gallavio.android.AppDriver.server(), "carol", "secret3");
        c.newAlbum("Summer", ids.subList(0, 1));
        Activity home = home("carol", "secret3");
        selectPictures(home, 2);
        System.out.println("MARK add");
        menu(home, R.id.menuid_multiselect_addtolabel);
        Activity picker = nextForResult(home);
        System.out.println("[picker] " + picker);
        ((android.support.v7.widget.RecyclerView) picker.findViewById(R.id.actlabel_list)).getChildAt(0).performClick();
        idle(3000);
        System.out.println("[finishing] " + picker.isFinishing() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        returnResult(home, picker);
        idle(2000);
        System.out.println("[album] " + c.album("Summer"));
        } finally { dumpLog(); }
    }
}
