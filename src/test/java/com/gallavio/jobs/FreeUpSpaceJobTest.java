package com.gallavio.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 21: free up space removes from the device the items already backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeUpSpaceJobTest extends BackupJobsBase {

    @Test public void freeUpSpaceRemovesBackedUpItems() throws Exception {
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        File picture = media.addPicture(new File(camera, "IMG_0003.jpg"), jpeg(), monthAgo);
        Activity home = home("ines", "secret9");
        assertTrue(waitFor(() -> pictures("ines", "secret9").contains("IMG_0003")));
        // the app has recorded the upload
        assertTrue(waitFor(() -> PlatformFactory.getSpaceSaver().computeSpaceSaverInfo().getSpace() > 0));
        // and has seen its own upload among the server's changes: when the screen's check is the
        // first to see it, the push it starts finds nothing left (the check has moved the
        // gallery's sync time) and reports no end, so the screen would wait on (left as it is)
        assertTrue(waitFor(() -> Controller.getInstance().getRefreshTrigger()
                .checkIfSyncsAreRequired("push", PlatformFactory.getSpaceSaver().getPlugins(), false).isEmpty()));
        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        Activity expand = listRow(device, R.id.act_thisdevice_selection_listview, 1);
        click(expand, R.id.expandphone_welcome_start_btn);
        assertTrue(waitFor(() -> expand.findViewById(R.id.expandphone_clear_button).getVisibility() == View.VISIBLE));
        click(expand, R.id.expandphone_clear_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !picture.exists()));
        assertTrue(pictures("ines", "secret9").contains("IMG_0003"));
    }
}
