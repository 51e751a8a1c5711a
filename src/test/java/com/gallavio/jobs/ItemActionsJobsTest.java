package com.gallavio.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.android.mediatype.picture.PictureThumbnailView;
import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.android.cast.chromecast.ChromecastMediaRouteButton;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.JobsDriver.*;
import static org.junit.Assert.*;

/**
 * Jobs 32-37: what a user does with the items of the gallery, from the program's start on. Each
 * test has an account of its own, with the pictures it puts on the SAPI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsJobsTest {
    private String user;
    private static final String PASSWORD = "pw1";

    @org.junit.Rule public LogOnFailure log = new LogOnFailure();

    @org.junit.Before public void account() {
        user = newAccountName();
    }

    private ServerClient server() throws Exception {
        return client(user, PASSWORD);
    }

    /** The table of the gallery's items on the device. */
    private static Table galleryTable() {
        return Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(2048).getMetadataTable();
    }

    /** Opens the newest picture of the gallery in the viewer. */
    private static Activity openFirstPicture(Activity home) throws Exception {
        views(home, PictureThumbnailView.class).get(0).performClick();
        idle(500);
        return next(home);
    }

    @Test public void favoriteInViewerReachesServer() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 2);
        Activity viewer = openFirstPicture(home(user, PASSWORD));
        click(viewer, R.id.menuid_fragment_mark_non_favorite);
        ShadowLooper.idleMainLooper(FavoriteHelper.POST_TO_SERVER_DELAY_MS + 500, TimeUnit.MILLISECONDS);
        idle(1500);
        assertTrue(server().item("picture", ids.get(0)).get("favorite").getAsBoolean());
        assertFalse(server().item("picture", ids.get(1)).get("favorite").getAsBoolean());

        // taken back before the delay is over: nothing is sent
        long modified = server().item("picture", ids.get(0)).get("modificationdate").getAsLong();
        click(viewer, R.id.menuid_fragment_mark_favorite);
        click(viewer, R.id.menuid_fragment_mark_non_favorite);
        ShadowLooper.idleMainLooper(FavoriteHelper.POST_TO_SERVER_DELAY_MS + 500, TimeUnit.MILLISECONDS);
        idle(1500);
        assertTrue(server().item("picture", ids.get(0)).get("favorite").getAsBoolean());
        assertEquals(modified, server().item("picture", ids.get(0)).get("modificationdate").getAsLong());
    }

    @Test public void saveToDeviceDownloadsIntoPictures() throws Exception {
        newPictures(user, PASSWORD, 2);
        Activity home = home(user, PASSWORD);
        selectPictures(home, 1);
        menu(home, R.id.menuid_multiselect_fullsource_download);
        idle(2000);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "pic" + lastPicture() + ".jpg");
        assertArrayEquals(jpeg(lastPicture()), Files.readAllBytes(saved.toPath()));

        selectPictures(home, 1);
        menu(home, R.id.menuid_multiselect_fullsource_download);
        assertTrue(await(() -> "The selected items are already on this device.".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Documents are saved to the folder chosen in the save to screen. */
    @Test public void saveDocumentToChosenFolder() throws Exception {
        stub().createUser(user, PASSWORD);
        server().upload("file", "notes.txt", "Some notes".getBytes("UTF-8"), System.currentTimeMillis() - 1000);
        Activity home = home(user, PASSWORD);
        click(home, R.id.tab_docs);
        views(home, FileRowThumbnailView.class).get(0).performLongClick();
        idle(500);
        menu(home, R.id.menuid_multiselect_fullsource_download);
        Activity saveTo = nextForResult(home);
        menu(saveTo, R.id.menuid_save);
        File folder = (File) Shadows.shadowOf(saveTo).getResultIntent().getSerializableExtra("RESULT_PATH_SELECTED");
        returnResult(home, saveTo);
        assertTrue(await(() -> new File(folder, "notes.txt").exists()));
    }

    @Test public void deleteMovesToServerTrash() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 2);
        Activity home = home(user, PASSWORD);
        selectPictures(home, 1);
        menu(home, R.id.menuid_multiselect_delete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server().listed(ids.get(0)));
        menu(home, R.id.menuid_multiselect_delete);
        assertEquals("Move this item to the trash?", dialogTexts().get(0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(() -> !server().listed(ids.get(0))));
        assertTrue(server().listed(ids.get(1)));
        assertNull(MediaMetadataUtils.getItemFromGuid(ids.get(0), galleryTable()));
        assertNotNull(MediaMetadataUtils.getItemFromGuid(ids.get(1), galleryTable()));
    }

    @Test public void editSendsDownloadedPictureToEditorAndTakesItsResult() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 1);
        Activity viewer = openFirstPicture(home(user, PASSWORD));
        click(viewer, R.id.menuid_fragment_edit);
        idle(1000);
        Intent edit = Shadows.shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        File picture = new File(edit.getData().getPath());
        assertArrayEquals(jpeg(lastPicture()), Files.readAllBytes(picture.toPath()));

        // the editor writes the picture in place and answers where
        Files.write(picture.toPath(), jpeg(999));
        Shadows.shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("extra-output-uri", edit.getData()));
        // the edited picture goes to the server as the new content of the same item
        String edited = new String(jpeg(999), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(await(() -> edited.equals(
                ServerClient.page(server().item("picture", ids.get(0)).get("url").getAsString()))));
        assertEquals(1, server().call("media", "count", null).getAsJsonObject("data").get("count").getAsInt());
    }

    @Test public void castDeviceChosenButCastServiceUnavailableSoNothingIsCast() throws Exception {
        newPictures(user, PASSWORD, 1);
        Activity viewer = openFirstPicture(home(user, PASSWORD));
        ChromecastMediaRouteButton button = views(viewer, ChromecastMediaRouteButton.class).get(0);
        button.performClick();
        idle(500);
        // the viewer's discovery found the stand-in Cast device; the user picks it
        assertTrue(dialogTexts().contains("Living room TV (stand-in)"));
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        idle(1000);
        // the Cast service answers unavailable: the app drops the device, so the button offers the
        // chooser again (not the controls of a cast), and nothing is cast
        assertFalse(ChromecastController.getInstance().isCasting());
        button.performClick();
        idle(500);
        assertTrue(dialogTexts().contains("Cast to"));
        assertFalse(dialogTexts().contains("Stop casting"));
        assertNull(ChromecastController.getInstance().getRemoteMediaPlayerInfo());
    }

    @Test public void getContentAnswersPictureFromCloud() throws Exception {
        newPictures(user, PASSWORD, 2);
        Activity home = home(user, PASSWORD);
        Activity picker = startFromOtherApp(home, new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"));
        views(picker, PictureThumbnailView.class).get(0).performClick();
        idle(2000);
        assertTrue(picker.isFinishing());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        // (the stream is left open: closing a descriptor needs JDK internals the tests may not open)
        InputStream in = home.getContentResolver().openInputStream(result.getData());
        assertArrayEquals(jpeg(lastPicture()), readAll(in));

        // an app that takes several items gets them all, once the user is done
        picker = startFromOtherApp(home, new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        views(picker, PictureThumbnailView.class).get(0).performClick();
        views(picker, PictureThumbnailView.class).get(1).performClick();
        idle(500);
        assertFalse(picker.isFinishing());
        menu(picker, R.id.menuid_get_content_from_source_done);
        Activity multiple = picker;
        assertTrue(await(multiple::isFinishing));
        assertEquals(2, Shadows.shadowOf(picker).getResultIntent().getClipData().getItemCount());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
