package com.gallavio.jobs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.gallavio.android.AppDriver.*;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void log() throws Exception {
        System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/synclog.txt").toPath())));
    }

    @Test public void a1() throws Exception {
        Jobs.user("carol", "pw1");
        loginToHome("carol", "pw1");
    }

    @Test public void a2() throws Exception {
        com.gallavio.util.Log.lockLogLevel(com.gallavio.util.Log.TRACE);
        try {
            Jobs.user("frank", "pw3");
            loginToHome("frank", "pw3");
        } finally { log(); }
    }
}
