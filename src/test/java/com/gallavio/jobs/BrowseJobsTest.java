package com.gallavio.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.android.mediatype.picture.PictureMosaicThumbnailView;
import com.gallavio.android.mediatype.picture.VideoMosaicThumbnailView;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.source.media.gallery.CustomVerticalRecyclerViewFastScroller;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.stubs.sapiserver.SapiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.BrowseDriver.*;
import static com.gallavio.jobs.JobsDriver.*;
import static org.junit.Assert.*;

/**
 * The browse jobs from the launcher: the home tabs (gallery, docs, music), the viewer, playing
 * videos and music, opening documents in other apps, search and filters.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @After public void endProgram() throws Exception {
        stopServices();
    }

    private ServerClient otherDevice(String user, String password) throws Exception {
        SapiServer server = server();
        server.createUser(user, password);
        return new ServerClient(server, user, password);
    }

    private static Activity tapFirst(Activity screen, Class<? extends android.view.View> cell) throws Exception {
        views(screen, cell).get(0).performClick();
        idle(1000);
        return next(screen);
    }

    /**
     * Job 23: the items another device uploaded show as thumbnails in the gallery, newest first,
     * and the picture of the day has its card.
     */
    @Test public void galleryShowsTheItemsOnTheServer() throws Exception {
        ServerClient other = otherDevice("gina", "pw23");
        other.upload("picture", "old.jpg", picture(0x0000ff), System.currentTimeMillis() - 400 * DAY);
        other.upload("picture", "new.jpg", picture(0xff0000), System.currentTimeMillis() - DAY);
        Activity home = syncedHome("gina", "pw23");

        assertEquals(2, views(home, PictureMosaicThumbnailView.class).size());
        RecyclerView grid = shown(home, R.id.fullsource_gridview);
        ImageView thumb = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picturethumbnail_imgthumb_mosaic);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        android.graphics.Bitmap first = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(8, first.getWidth());
        // the newest (red) first
        assertTrue(android.graphics.Color.red(first.getPixel(0, 0)) > android.graphics.Color.blue(first.getPixel(0, 0)));

        // the picture of the day (none taken on this day: the newest) has its card
        click(home, R.id.tab_highlights);
        assertTrue(texts(home).contains("Picture of the day"));
        ImageView card = shown(home, R.id.picturethumbnail_imgthumb);
        android.graphics.Bitmap day = ((BitmapDrawable) card.getDrawable()).getBitmap();
        assertTrue(android.graphics.Color.red(day.getPixel(0, 0)) > android.graphics.Color.blue(day.getPixel(0, 0)));
    }

    /** Job 24: the documents on the server are listed in the Docs tab, which a link opens too. */
    @Test public void docsTabListsTheDocuments() throws Exception {
        otherDevice("dora", "pw24").upload("file", "notes.txt", "Some notes".getBytes(StandardCharsets.UTF_8),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("dora", "pw24");
        assertFalse(texts(home).contains("notes.txt"));

        click(home, R.id.tab_docs);
        assertTrue(texts(home).contains("notes.txt"));

        Activity linked = nextOf(Jobs.open(server().getBaseUrl() + "/client-action/screen/?screen=documents"),
                com.gallavio.android.activities.AndroidMainScreen.class);
        assertTrue(texts(linked).contains("notes.txt"));
    }

    /** Job 25: the Music tab lists the tracks with their tags, and their artists. */
    @Test public void musicTabListsTracksAndArtists() throws Exception {
        otherDevice("mia", "pw25").upload("audio", "song.mp3", track("Blue Song", "The Testers", "Tests"),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("mia", "pw25");

        click(home, R.id.tab_music);
        List<String> tracks = texts(home);
        assertTrue(tracks.contains("Blue Song"));
        assertTrue(tracks.contains("The Testers (Tests)"));
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(2).select();
        idle(1000);
        assertTrue(texts(home).contains("The Testers"));
    }

    /** Job 26: a tap on a picture shows it full screen, and Info shows its details. */
    @Test public void viewerShowsThePictureTappedWithItsInfo() throws Exception {
        ServerClient other = otherDevice("vera", "pw26");
        other.upload("picture", "beach.jpg", jpeg(0xff0000), System.currentTimeMillis() - DAY);
        other.upload("picture", "hill.jpg", jpeg(0x00ff00), System.currentTimeMillis() - 2 * DAY);
        Activity home = syncedHome("vera", "pw26");

        views(home, PictureMosaicThumbnailView.class).get(1).performClick();
        idle(1000);
        Activity viewer = next(home);
        assertEquals("AndroidOpenCollectionScreen", viewer.getClass().getSimpleName());
        assertFalse(texts(viewer).contains("hill.jpg"));
        // job 71: a tip on one of the picture's actions
        idle(1500);
        List<String> tips = new ArrayList<>(texts(viewer));
        tips.retainAll(java.util.Arrays.asList(viewer.getString(R.string.jit_tip_preview_share),
                viewer.getString(R.string.jit_tip_preview_edit), viewer.getString(R.string.jit_tip_preview_favorite)));
        assertEquals(1, tips.size());
        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_fragment_info, 0);
        idle(500);
        List<String> info = texts(viewer);
        assertTrue(info.toString(), info.contains("hill.jpg"));
        assertTrue(info.contains("Size"));
    }

    /** Job 27: playing a video hands its playable address to a video player app. */
    @Test public void videoPlaysInAPlayerApp() throws Exception {
        byte[] clip = new byte[2048];
        clip[7] = 42;
        otherDevice("vic", "pw27").upload("video", "clip.mp4", clip, System.currentTimeMillis() - DAY);
        Activity home = syncedHome("vic", "pw27");
        Activity viewer = tapFirst(home, VideoMosaicThumbnailView.class);

        shown(viewer, R.id.openitem_btnplay).performClick();
        idle(2000);
        Intent play = Shadows.shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertArrayEquals(clip, read(play.getData().toString()));
    }

    /** Job 28: a track plays from the server in the music service, which goes on after the screen closes. */
    @Test public void musicPlaysInTheBackground() throws Exception {
        otherDevice("max", "pw28").upload("audio", "song.mp3", track("Blue Song", "The Testers", "Tests"),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("max", "pw28");
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        BackgroundMusicPlayerService music = service(BackgroundMusicPlayerService.class);
        foreground(home);
        click(home, R.id.tab_music);
        Activity track = tapFirst(home, com.gallavio.android.mediatype.audio.AudioRowThumbnailView.class);
        idle(1000);

        Activity question = nextOf(track, TrackPlaybackQuestion.class);
        assertTrue(texts(question).contains("Play all"));
        click(question, R.id.btnPlayAll);
        idle(2000);
        assertEquals(1, played.size());
        assertEquals(ItemPlayer.STATUS_PLAYING, music.getStatus());
        assertNotNull(Shadows.shadowOf(music).getLastForegroundNotification());
        track.finish();
        idle(500);
        assertEquals(ItemPlayer.STATUS_PLAYING, music.getStatus());
    }

    /**
     * With only tracks in the cloud the question offers no "device only" choice, and Cancel plays
     * nothing and goes back to the track.
     */
    @Test public void cancellingThePlaybackQuestionPlaysNothing() throws Exception {
        otherDevice("carl", "pwq").upload("audio", "song.mp3", track("Blue Song", "The Testers", "Tests"),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("carl", "pwq");
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        BackgroundMusicPlayerService music = service(BackgroundMusicPlayerService.class);
        foreground(home);
        click(home, R.id.tab_music);
        Activity track = tapFirst(home, com.gallavio.android.mediatype.audio.AudioRowThumbnailView.class);
        idle(1000);

        Activity question = nextOf(track, TrackPlaybackQuestion.class);
        assertFalse(texts(question).contains("Play the tracks on this device"));
        click(question, R.id.btnPlayNothing);
        idle(1000);
        assertTrue(played.isEmpty());
        assertNotEquals(2, music.getStatus());
        assertNotNull(nextOf(question, AndroidOpenTrackScreen.class));
    }

    /** Job 29: Open hands the downloaded document to another app through the app's file provider. */
    @Test public void documentOpensInAnotherApp() throws Exception {
        otherDevice("otto", "pw29").upload("file", "notes.txt", "Some notes".getBytes(StandardCharsets.UTF_8),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("otto", "pw29");
        click(home, R.id.tab_docs);
        Activity doc = tapFirst(home, com.gallavio.android.mediatype.file.FileRowThumbnailView.class);

        shown(doc, R.id.fileprev_btnopen).performClick();
        idle(3000);
        Intent open = Shadows.shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("text/plain", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Some notes", new String(read(doc.getContentResolver().openInputStream(open.getData())),
                StandardCharsets.UTF_8));
    }

    /** Job 30: search by type (videos) and by text finds only the matching items. */
    @Test public void searchFindsItemsByTypeAndText() throws Exception {
        ServerClient other = otherDevice("sam", "pw30");
        other.upload("picture", "beach.jpg", jpeg(0xff0000), System.currentTimeMillis() - DAY);
        other.upload("picture", "hill.jpg", jpeg(0x00ff00), System.currentTimeMillis() - 2 * DAY);
        other.upload("video", "clip.mp4", new byte[1024], System.currentTimeMillis() - 3 * DAY);
        Activity home = syncedHome("sam", "pw30");
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_new_search, 0);
        idle(500);
        Activity search = next(home);

        RecyclerView types = (RecyclerView) shown(search, R.id.types_container)
                .findViewById(R.id.unscrollablelist_recyclerview);
        assertEquals("Videos", ((android.widget.TextView) types.getChildAt(2)
                .findViewById(R.id.search_suggestion_item_title)).getText().toString());
        types.getChildAt(2).performClick();
        idle(1000);
        Activity videos = next(search);
        assertEquals("Videos", ((Toolbar) videos.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(1, views(videos, VideoMosaicThumbnailView.class).size());
        assertEquals(0, views(videos, PictureMosaicThumbnailView.class).size());

        SearchView text = search.findViewById(R.id.search_view);
        text.setQuery("beach", false);
        idle(1000);
        assertEquals(1, views(search, PictureMosaicThumbnailView.class).size());
        text.setQuery("", false);
        idle(500);
        assertTrue(texts(search).contains("Videos"));
    }

    /**
     * Job 31: the shared filter shows only the items shared by link, and the filter of a service
     * whose import is on shows only the items from that service (none here: the stand-in brings
     * nothing from the outside host).
     */
    @Test public void filtersShowOnlySharedOrServiceItems() throws Exception {
        ServerClient other = otherDevice("sue", "pw31");
        String shared = other.upload("picture", "shared.jpg", jpeg(0xff0000), System.currentTimeMillis() - DAY);
        other.upload("picture", "private.jpg", jpeg(0x00ff00), System.currentTimeMillis() - 2 * DAY);
        JsonObject set = new JsonObject();
        set.add("set", new JsonParser().parse("{\"items\":[\"" + shared + "\"]}"));
        other.call("media/set", "save", set);
        JsonObject dropbox = new JsonObject();
        dropbox.addProperty("servicename", "dropbox");
        dropbox.addProperty("token", "sue-token");
        other.call("externalservice/authorization", "save", dropbox);
        other.call("externalservice/dropbox/import", "activate", null);
        Activity home = syncedHome("sue", "pw31");
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_new_search, 0);
        idle(500);
        Activity search = next(home);

        RecyclerView types = (RecyclerView) shown(search, R.id.types_container)
                .findViewById(R.id.unscrollablelist_recyclerview);
        types.getChildAt(1).performClick();
        idle(1000);
        Activity sharedItems = next(search);
        assertTrue(texts(sharedItems).contains("Shared"));
        assertEquals(1, views(sharedItems, PictureMosaicThumbnailView.class).size());

        RecyclerView services = (RecyclerView) shown(search, R.id.sources_container)
                .findViewById(R.id.unscrollablelist_recyclerview);
        assertEquals("Dropbox", ((android.widget.TextView) services.getChildAt(0)
                .findViewById(R.id.search_suggestion_item_title)).getText().toString());
        services.getChildAt(0).performClick();
        idle(1000);
        Activity fromDropbox = next(search);
        assertEquals("AndroidSourceFilteredView", fromDropbox.getClass().getSimpleName());
        assertTrue(texts(fromDropbox).contains("No items from Dropbox yet."));
        assertEquals(0, views(fromDropbox, PictureMosaicThumbnailView.class).size());
    }

    /**
     * Without an app to open them, a downloaded document and a video on the server are not
     * opened: the user is told, each with its own message.
     */
    @Test public void withoutAnAppToOpenItTheUserIsTold() throws Exception {
        ServerClient other = otherDevice("nora", "pwno");
        other.upload("file", "notes.txt", "Some notes".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() - DAY);
        other.upload("video", "clip.mp4", new byte[1024], System.currentTimeMillis() - DAY);
        Activity home = syncedHome("nora", "pwno");
        Shadows.shadowOf(home.getApplication()).checkActivities(true);

        click(home, R.id.tab_docs);
        Activity doc = tapFirst(home, com.gallavio.android.mediatype.file.FileRowThumbnailView.class);
        shown(doc, R.id.fileprev_btnopen).performClick();
        idle(3000);
        assertEquals(doc.getString(R.string.open_item_no_player_local__files_1), dialogMessage());

        click(home, R.id.tab_gallery);
        Activity viewer = tapFirst(home, VideoMosaicThumbnailView.class);
        shown(viewer, R.id.openitem_btnplay).performClick();
        idle(2000);
        assertEquals(doc.getString(R.string.open_item_no_player_remote__gallery_1), dialogMessage());
    }

    private static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The document viewer opens again on the current playback, without a list of items. */
    @Test public void documentViewerOpensOnTheCurrentPlayback() throws Exception {
        otherDevice("odette", "pwop").upload("file", "notes.txt", "Some notes".getBytes(StandardCharsets.UTF_8),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("odette", "pwop");
        click(home, R.id.tab_docs);
        Activity doc = tapFirst(home, com.gallavio.android.mediatype.file.FileRowThumbnailView.class);
        com.gallavio.client.controller.Controller controller = com.gallavio.client.controller.Controller.getInstance();
        controller.getDisplayManager().showScreen(com.gallavio.client.controller.Controller.ScreenID.OPEN_ITEM_SCREEN_ID,
                controller.getRefreshablePluginManager().getRefreshablePlugin(
                        com.gallavio.client.refreshable.RefreshablePluginManager.FILES_ID));
        Activity again = next(doc);
        assertFalse(again.isFinishing());
    }

    /** Job 24: scrolling the docs list looks its section up on the main thread, where the list changes. */
    @Test public void docsSectionIsLookedUpOnTheMainThread() throws Exception {
        otherDevice("fran", "pwfs").upload("file", "notes.txt", "Some notes".getBytes(StandardCharsets.UTF_8),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("fran", "pwfs");
        click(home, R.id.tab_docs);
        RecyclerView list = shown(home, R.id.fullsource_gridview);
        List<Thread> readers = new java.util.concurrent.CopyOnWriteArrayList<>();
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(home) {
            @Override public int findFirstVisibleItemPosition() {
                readers.add(Thread.currentThread());
                return super.findFirstVisibleItemPosition();
            }
        });
        idle(500);
        views(home, CustomVerticalRecyclerViewFastScroller.class).get(0).onSimpleScroll(RecyclerView.SCROLL_STATE_DRAGGING);
        idle(1000);
        assertFalse(readers.isEmpty());
        for (Thread reader : readers) {
            assertSame(android.os.Looper.getMainLooper().getThread(), reader);
        }
    }

    /** Job 28: a music service made and set up anew, the first having ended, gets the ends of the tracks. */
    @Test public void musicServiceSetUpAnewGetsTheEndsOfTheTracks() throws Exception {
        otherDevice("olga", "pw28b").upload("audio", "song.mp3", track("Blue Song", "The Testers", "Tests"),
                System.currentTimeMillis() - DAY);
        Activity home = syncedHome("olga", "pw28b");
        BackgroundMusicPlayerService music = service(BackgroundMusicPlayerService.class);
        foreground(home);
        click(home, R.id.tab_music);
        tapFirst(home, com.gallavio.android.mediatype.audio.AudioRowThumbnailView.class);
        idle(1000);

        org.robolectric.android.controller.ServiceController<BackgroundMusicPlayerService> anew =
                org.robolectric.Robolectric.buildService(BackgroundMusicPlayerService.class).create();
        anew.get().setUp(null, null, music.getEmbeddedPlayer().getPlayback());
        java.lang.reflect.Field player = com.gallavio.android.source.media.music.EmbeddedMediaPlayer.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        android.media.MediaPlayer mp = (android.media.MediaPlayer) player.get(music.getEmbeddedPlayer());
        assertSame(anew.get(), Shadows.shadowOf(mp).getOnCompletionListener());
        anew.destroy();
    }

    /** Job 28: opening a document while a track is shown leaves the music service with its tracks. */
    @Test public void openingADocumentKeepsTheTracksOfTheMusicService() throws Exception {
        ServerClient other = otherDevice("pete", "pw28c");
        other.upload("audio", "song.mp3", track("Blue Song", "The Testers", "Tests"), System.currentTimeMillis() - DAY);
        other.upload("file", "notes.txt", "Some notes".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() - DAY);
        Activity home = syncedHome("pete", "pw28c");
        BackgroundMusicPlayerService music = service(BackgroundMusicPlayerService.class);
        foreground(home);
        click(home, R.id.tab_music);
        tapFirst(home, com.gallavio.android.mediatype.audio.AudioRowThumbnailView.class);
        idle(1000);
        Object musicPlugin = music.getEmbeddedPlayer().getCurrentItem().getPlugin();

        click(home, R.id.tab_docs);
        tapFirst(home, com.gallavio.android.mediatype.file.FileRowThumbnailView.class);
        assertSame(musicPlugin, music.getEmbeddedPlayer().getCurrentItem().getPlugin());
    }
}
