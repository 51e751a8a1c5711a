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
        c.newAlbum("Summer", ids);
        Activity home = home("carol", "secret3");
        ((android.support.design.widget.TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        idle(1000);
        ((android.support.v7.widget.RecyclerView) home.findViewById(R.id.actlabel_list)).getChildAt(0).performClick();
        idle(500);
        Activity album = next(home);
        System.out.println("MARK rename");
        menu(album, R.id.menu_label_rename);
        System.out.println("[dialog] " + dialogTexts());
        typeInDialog("Winter");
        tapInDialog("OK");
        idle(2000);
        System.out.println("[album] " + c.album("Winter"));
        show(album);
        System.out.println("MARK select");
        menu(album, R.id.menuid_enter_multiselect);
        views(album, com.gallavio.android.mediatype.picture.PictureThumbnailView.class).get(0).performClick();
        idle(500);
        System.out.println("[menu] " + menuEntries(album));
        menu(album, R.id.menuid_multiselect_removefromlabel);
        System.out.println("[dialog] " + (dialog() == null ? null : dialogTexts()));
        idle(2000);
        System.out.println("[album] " + c.album("Winter"));
        System.out.println("MARK cover");
        menu(album, R.id.menu_label_setcover);
        Activity picker = nextForResult(album);
        show(picker);
        views(picker, com.gallavio.android.mediatype.picture.PictureThumbnailView.class).get(1).performClick();
        idle(500);
        System.out.println("[menu] " + menuEntries(picker));
        show(picker);
        if (!picker.isFinishing()) menu(picker, R.id.menuid_pick_items_from_source_done);
        returnResult(album, picker);
        idle(2000);
        System.out.println("[album] " + c.album("Winter"));
        System.out.println("MARK delete");
        menu(album, R.id.menu_label_delete);
        System.out.println("[dialog] " + (dialog() == null ? null : dialogTexts()));
        throw new AssertionError("log");
    }
}
