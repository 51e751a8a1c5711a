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

    Activity openPic(Activity home) throws Exception {
        views(home.findViewById(R.id.pic_of_the_day_cover), com.gallavio.android.mediatype.picture.PictureLabelCoverThumbnailView.class).get(0).performClick();
        idle(500);
        return nextForResult(home);
    }

    @Test public void explore() throws Exception {
        List<String> ids = newPictures("carol", "secret3", 4);
        ServerClient c = client("carol", "secret3");
        System.out.println("[pod] " + c.call("media/picoftheday", "get", null));
        Activity home = home("carol", "secret3");
        home.findViewById(R.id.tab_highlights).performClick();
        idle(1500);
        Activity pic = openPic(home);
        System.out.println("MARK import");
        menu(pic, R.id.menuid_pic_of_the_day_import);
        idle(1500);
        System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("MARK date");
        menu(pic, R.id.menuid_pic_of_the_day_go_to_date);
        System.out.println("[finishing] " + pic.isFinishing());
        returnResult(home, pic);
        idle(1500);
        show(home);
        System.out.println("MARK discard");
        home.findViewById(R.id.tab_highlights).performClick();
        idle(1500);
        pic = openPic(home);
        menu(pic, R.id.menuid_pic_of_the_day_discard);
        System.out.println("[dialog] " + (dialog() == null ? null : dialogTexts()));
        tapInDialog("OK");
        idle(1500);
        System.out.println("[finishing] " + pic.isFinishing());
        returnResult(home, pic);
        idle(1500);
        show(home);
        throw new AssertionError("log");
    }
}
