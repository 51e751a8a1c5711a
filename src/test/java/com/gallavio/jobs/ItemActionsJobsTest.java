package com.gallavio.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.android.mediatype.picture.PictureThumbnailView;
import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.android.cast.chromecast.ChromecastMediaRouteButton;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
        return Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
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

    /**
     * The stand-in Cast device plays the picture shown when it is chosen, then the one the user
     * moves to, and the screen names the device while it plays; a picture not uploaded yet is not
     * cast; stopping from the route's dialog stops the device and leaves the receiver application,
     * and so does logging out while casting.
     */
    @Test public void castDeviceChosenInViewerPlaysPicturesUntilStopped() throws Exception {
        BackupMediaStore media = BackupMediaStore.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        newPictures(user, PASSWORD, 2);
        int shown = lastPicture();
        Activity home = home(user, PASSWORD);
        // a picture taken on mobile data while uploads wait for Wi-Fi is shown, not uploaded
        BackupJobsBase.network(false);
        Activity settings = BackupJobsBase.clickText(BackupJobsBase.sideMenu(home, R.id.menuid_mainscreen_configuration), "Settings");
        ((Spinner) settings.findViewById(R.id.settings_spibandwidthsaver)).setSelection(0);
        settings.onBackPressed();
        media.addPicture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg"),
                jpeg(77), System.currentTimeMillis() - 60000);
        assertTrue(await(() -> {
            runServices(home);
            return views(home, PictureThumbnailView.class).size() == 3;
        }));

        Activity viewer = openFirstPicture(home);
        ChromecastController cast = ChromecastController.getInstance();
        ChromecastMediaRouteButton button = views(viewer, ChromecastMediaRouteButton.class).get(0);
        button.performClick();
        idle(500);
        assertTrue(dialogTexts().contains("Living room TV (stand-in)"));
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        // the device plays the picture shown: the stream URL it holds serves the picture's bytes
        assertTrue(await(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        RemoteMediaPlayer player = cast.getmRemoteMediaPlayer();
        assertEquals("pic" + shown + ".jpg", player.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(new String(jpeg(shown), StandardCharsets.UTF_8), ServerClient.page(player.getMediaInfo().getContentId()));
        assertTrue(await(() -> texts(viewer).contains("Showing on Living room TV (stand-in)")));
        // the cast button now shows the cast's controls; the user pauses
        button.performClick();
        idle(500);
        assertTrue(dialogTexts().containsAll(Arrays.asList("Living room TV (stand-in)", "pic" + shown + ".jpg", "Stop casting")));
        dialog().findViewById(R.id.cast_controls_playpause).performClick();
        assertTrue(await(() -> player.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED));
        dialog().dismiss();

        // moving to the next picture casts it instead; the one only on the device is not cast
        ViewPager pager = views(viewer, ViewPager.class).get(0);
        pager.setCurrentItem(1);
        String next = "pic" + (shown - 1) + ".jpg";
        assertTrue(await(() -> next.equals(player.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE))
                && player.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        pager.setCurrentItem(2);
        assertTrue(await(() -> "This item can be shown on the TV once it is uploaded.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(next, player.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));

        // stopping from the route's dialog stops the device and leaves the receiver application
        button.performClick();
        idle(500);
        tapInDialog("Stop casting");
        assertTrue(await(() -> !cast.isCasting() && cast.getmRemoteMediaPlayer() == null));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, player.getMediaStatus().getPlayerState());
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, player.getMediaStatus().getIdleReason());
        assertTrue(await(() -> !texts(viewer).contains("Showing on Living room TV (stand-in)")));

        // logging out while casting ends the cast
        button.performClick();
        idle(500);
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(await(() -> cast.getmRemoteMediaPlayer() != null));
        pager.setCurrentItem(0);
        assertTrue(await(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        RemoteMediaPlayer playing = cast.getmRemoteMediaPlayer();
        java.lang.reflect.Field apiClient = ChromecastController.class.getDeclaredField("mApiClient");
        apiClient.setAccessible(true);
        com.google.android.gms.common.api.GoogleApiClient client =
                (com.google.android.gms.common.api.GoogleApiClient) apiClient.get(cast);
        viewer.onBackPressed();
        idle(500);
        AccountDriver.logout(AccountDriver.account(home));
        assertTrue(await(() -> !cast.isCasting() && !client.isConnected()));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, playing.getMediaStatus().getPlayerState());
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

    /** Opens the newest picture and chooses the stand-in Cast device in the viewer. */
    private static Activity chooseCastDevice(Activity home) throws Exception {
        Activity viewer = openFirstPicture(home);
        views(viewer, ChromecastMediaRouteButton.class).get(0).performClick();
        idle(500);
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        return viewer;
    }

    /** The API client the cast controller holds. */
    private static com.google.android.gms.common.api.GoogleApiClient castClient() throws Exception {
        java.lang.reflect.Field apiClient = ChromecastController.class.getDeclaredField("mApiClient");
        apiClient.setAccessible(true);
        return (com.google.android.gms.common.api.GoogleApiClient) apiClient.get(ChromecastController.getInstance());
    }

    /** Records what the cast controller tells its listeners. */
    private static class Heard extends java.util.ArrayList<String> implements com.gallavio.client.controller.Cast.CastListener {
        @Override public void onCastResult(boolean succeed) { add("result " + succeed); }
        @Override public void onRemoteMediaPlayerStatusUpdated() { add("status"); }
        @Override public void onRemoteMediaPlayerMetadataUpdated() { add("metadata"); }
        @Override public void onDisconnect() { add("disconnect"); }
    }

    /** A pause on the Cast device reaches the listeners as a status update, not as new metadata. */
    @Test public void castPauseIsHeardAsStatusUpdate() throws Exception {
        newPictures(user, PASSWORD, 1);
        chooseCastDevice(home(user, PASSWORD));
        ChromecastController cast = ChromecastController.getInstance();
        assertTrue(await(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        Heard heard = new Heard();
        cast.addCastListener(heard);
        cast.onPauseCast();
        assertTrue(await(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED));
        idle(500);
        assertEquals(Arrays.asList("status"), heard);
    }

    /** A load the Cast device refuses is reported as a failed cast. */
    @Test public void castLoadRefusedByDeviceIsReportedFailed() throws Exception {
        newPictures(user, PASSWORD, 2);
        Activity viewer = chooseCastDevice(home(user, PASSWORD));
        ChromecastController cast = ChromecastController.getInstance();
        assertTrue(await(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        // the media channel is closed, so the device refuses the next picture's load
        com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(castClient(),
                cast.getmRemoteMediaPlayer().getNamespace());
        Heard heard = new Heard();
        cast.addCastListener(heard);
        views(viewer, ViewPager.class).get(0).setCurrentItem(1);
        assertTrue(await(() -> heard.contains("result false")));
    }

    /** Leaving the Cast device before its receiver application runs closes the connection to it. */
    @Test public void castLeftBeforeLaunchClosesConnection() throws Exception {
        newPictures(user, PASSWORD, 1);
        chooseCastDevice(home(user, PASSWORD));
        com.google.android.gms.common.api.GoogleApiClient client = castClient();
        ChromecastController.getInstance().disconnectCast();
        idle(1000);
        assertFalse(client.isConnected());
    }
}
