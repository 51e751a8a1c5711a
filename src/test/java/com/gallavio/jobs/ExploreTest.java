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
        List<String> ids = newPictures("carol", "secret3", 3);
        ServerClient c = new ServerClient(com.gallavio.android.AppDriver.server(), "carol", "secret3");
        c.call("features/montages", "activate", null);
        String labelId = c.newAlbum("Summer", ids);
        Activity home = home("carol", "secret3");
        ((android.support.design.widget.TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        idle(1000);
        ((android.support.v7.widget.RecyclerView) home.findViewById(R.id.actlabel_list)).getChildAt(0).performClick();
        idle(500);
        Activity album = next(home);
        idle(1000);
        dump(album);
        System.out.println("MARK play");
        album.findViewById(R.id.cover_items_play_montage).performClick();
        idle(500);
        Activity montage = next(album);
        System.out.println("[montage] " + montage);
        idle(2000);
        android.webkit.WebView wv = montage.findViewById(R.id.montage_webview);
        System.out.println("[url] " + org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl() + " label " + labelId);
        throw new AssertionError("log");
    }
}
