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
        c.call("features/facerecognition", "activate", null);
        c.newLabel("Ann", "face", ids.subList(0, 2));
        c.newLabel("Anna", "face", ids.subList(2, 3));
        Activity home = home("carol", "secret3");
        ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_new_search, 0);
        idle(500);
        Activity search = next(home);
        idle(1500);
        show(search);
        View faces = search.findViewById(R.id.faces_container);
        faces.findViewById(R.id.search_suggestion_more_button).performClick();
        idle(500);
        Activity labels = next(search);
        show(labels); dump(labels);
        android.support.v7.widget.RecyclerView list = labels.findViewById(R.id.actlabel_list);
        list.getChildAt(0).performLongClick(); idle(300);
        list.getChildAt(1).performClick(); idle(300);
        System.out.println("[menu] " + menuEntries(labels));
        menu(labels, R.id.menu_merge_labels);
        System.out.println("[dialog] " + (dialog() == null ? null : dialogTexts()));
        tapInDialog(dialogTexts().get(dialogTexts().size() - 1));
        idle(2000);
        System.out.println("[labels] " + c.call("label", "get", new com.google.gson.JsonObject()));
        throw new AssertionError("log");
    }
}
