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
        selectPictures(home, 1);
        System.out.println("MARK menu");
        menu(home, R.id.menuid_multiselect_delete);
        idle(1000);
        System.out.println("[dialog] " + dialog() + " " + dialogTexts());
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        idle(3000);
        System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        show(home);
        dumpLog();
    }
}
