package com.gallavio.jobs;

import android.app.Activity;
import android.view.View;
import com.gallavio.androidsync.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.List;
import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.JobsDriver.*;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @org.junit.Rule public LogOnFailure log = new LogOnFailure();

    @Test public void explore() throws Exception {
        List<String> ids = newPictures("carol", "secret3", 4);
        ServerClient c = new ServerClient(com.gallavio.android.AppDriver.server(), "carol", "secret3");
        c.newLabel("Weekend in Rome", "event", ids.subList(0, 2));
        c.newLabel("A year ago", "flashback", ids.subList(2, 4));
        Activity home = home("carol", "secret3");
        home.findViewById(R.id.tab_highlights).performClick();
        idle(1500);
        show(home); dump(home);
        System.out.println("[menu] " + menuEntries(home));
        throw new AssertionError("log");
    }
}
