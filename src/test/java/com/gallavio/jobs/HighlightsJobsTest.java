/*
 * Drives the Highlights tab and the picture of the day under Robolectric: each test sets up its
 * case on the server, then checks the screens, notifications, clipboard and server state. A new
 * account name is taken before every test and paired with one shared password, and server() makes
 * a client for that account wherever the server is read or changed. Pictures come from
 * newPictures(...), and highlights are made on the server with newLabel(...), which returns the
 * label's id. highlightsTab() and openPictureOfTheDay(...) take the app from its start to the
 * screen under test, and await(...) wraps every check whose outcome arrives asynchronously.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.CardView;

import com.gallavio.android.mediatype.picture.PictureLabelCoverThumbnailView;
import com.gallavio.android.mediatype.picture.PictureThumbnailView;
import com.gallavio.androidsync.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.JobsDriver.*;
import static org.junit.Assert.*;

/**
 * Jobs 42 and 45: highlights the server made of the user's pictures, and the picture of the day,
 * from the program's start on. Each test has an account of its own on the SAPI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HighlightsJobsTest {
    /**
     * Shared by every account the tests use, including the second account in the family test.
     */
    private static final String PASSWORD = "pw3";
    /**
     * Set anew before each test, so tests do not share server data.
     */
    private String user;

    @Rule public LogOnFailure log = new LogOnFailure();

    @Before public void account() {
        user = newAccountName();
    }

    private ServerClient server() throws Exception {
        return client(user, PASSWORD);
    }

    /** Starts the program to its home screen and shows the Highlights tab. */
    private Activity highlightsTab() throws Exception {
        Activity home = home(user, PASSWORD);
        // The tab is tapped after home() returns; the idle that follows gives its content time to
        // load before callers read it.
        home.findViewById(R.id.tab_highlights).performClick();
        idle(1000);
        return home;
    }

    /** The texts of the notifications the app shows. */
    private static List<String> notifications(Context context) {
        List<String> texts = new ArrayList<String>();
        // Robolectric's shadow of NotificationManager keeps every posted notification, and the
        // texts are returned in the order it gives them.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification with no text into "null" instead of throwing, so
            // such entries still show up in list comparisons.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test public void newHighlightsAlertOnceAndMarkTheTab() throws Exception {
        // Four pictures, split below into two highlights of two pictures each by subList(0, 2) and
        // subList(2, 4).
        List<String> ids = newPictures(user, PASSWORD, 4);
        // the terms accepted, a tap on a notification leads straight to the home screen
        server().call("profile/properties", "set", new com.google.gson.JsonParser().parse(
                "{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}").getAsJsonObject());
        // the server found two highlights in the pictures
        server().newLabel("Weekend", "event", ids.subList(0, 2));
        server().newLabel("A year ago", "flashback", ids.subList(2, 4));
        Activity home = home(user, PASSWORD);
        // Comparing with a one-element list also checks that no second notification was posted, so
        // the flashback highlight must not raise one.
        assertEquals(java.util.Collections.singletonList("A new highlight is ready: Weekend"), notifications(home));
        // the tab shows that there is something new
        assertTrue(await(() -> home.findViewById(R.id.main_highlights_badge).isShown()));
        home.findViewById(R.id.tab_highlights).performClick();
        // Opening the tab clears the badge.
        assertTrue(await(() -> !home.findViewById(R.id.main_highlights_badge).isShown()));

        // a tap on the alert shows the Highlights tab
        Notification alert = Shadows.shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Rebuilds the activity that the notification's PendingIntent would start, from the intent
        // Robolectric saved in it, and setup() takes it through to resumed.
        Activity splash = org.robolectric.Robolectric.buildActivity(com.gallavio.android.activities.AndroidHomeScreen.class,
                Shadows.shadowOf(alert.contentIntent).getSavedIntent()).setup().get();
        Activity opened = null;
        // Tries up to 20 times with 500 ms of idling each, about ten seconds, for the splash
        // screen to start the main screen; if it never does, opened stays null and the next line
        // throws.
        for (int i = 0; i < 20 && opened == null; i++) {
            idle(500);
            opened = BrowseDriver.nextOf(splash, com.gallavio.android.activities.AndroidMainScreen.class);
        }
        // Position 1, counting from 0, is the tab this test expects the alert to open.
        assertEquals(1, ((com.roughike.bottombar.BottomBar) opened.findViewById(R.id.main_bottombar)).getCurrentTabPosition());
    }

    @Test public void saveHighlightAsAlbum() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 2);
        String id = server().newLabel("A year ago", "flashback", ids);
        Activity home = highlightsTab();
        views(home, CardView.class).get(1).performClick();
        idle(500);
        Activity highlight = next(home);
        menu(highlight, R.id.menuid_highlights_add_to_album);
        // The album picker is started for a result, so the picker's answer is handed back with
        // returnResult below.
        Activity picker = nextForResult(highlight);
        menu(picker, R.id.menuid_addlabel);
        typeInDialog("Last winter");
        tapInDialog("OK");
        // Robolectric does not deliver activity results by itself, so this passes the picker's
        // result to the highlight screen.
        returnResult(highlight, picker);
        assertTrue(await(() -> server().album("Last winter") != null));
        // The album reuses the highlight's label id rather than getting a new one.
        assertEquals(id, server().album("Last winter").get("labelid").getAsString());
        assertEquals("omh", server().album("Last winter").get("origin").getAsString());
        assertTrue(highlight.isFinishing());
    }

    @Test public void highlightLinkThenDiscard() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 2);
        server().newLabel("A year ago", "flashback", ids);
        Activity home = highlightsTab();
        menu(home, R.id.menuid_highlights_get_link);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(await(() -> clipboard.hasPrimaryClip()));
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link is the failure message, so a wrong prefix shows in the report.
        assertTrue(link, link.startsWith(stub().getBaseUrl() + "/set/"));
        String page = ServerClient.page(link);
        // Every picture of the highlight must appear as a download link on the shared page.
        for (String id : ids) {
            assertTrue(page.contains("/download/" + id + "?"));
        }

        // the discard can be undone until its message goes
        menu(home, R.id.menuid_highlights_discard);
        assertTrue(await(() -> !texts(home).contains("A year ago")));
        tapText(home, "Undo");
        assertTrue(await(() -> texts(home).contains("A year ago")));
        // Runs the main looper five seconds ahead so the Undo message times out; the album must
        // still exist because the discard was undone.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        idle(1000);
        assertNotNull(server().album("A year ago"));

        // Discarding again without Undo: once the message times out, the album named after the
        // highlight is gone from the server.
        menu(home, R.id.menuid_highlights_discard);
        assertTrue(await(() -> !texts(home).contains("A year ago")));
        assertTrue(texts(home).contains("Highlight discarded"));
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(await(() -> server().album("A year ago") == null));
    }

    /** Opens the picture of the day from its card. */
    private static Activity openPictureOfTheDay(Activity home) throws Exception {
        // The first cover thumbnail inside the picture-of-the-day card opens its viewer.
        views(home.findViewById(R.id.pic_of_the_day_cover), PictureLabelCoverThumbnailView.class).get(0).performClick();
        idle(500);
        // The viewer is started for a result, which returnResult later hands back to the home
        // screen.
        return nextForResult(home);
    }

    @Test public void pictureOfTheDayImportAndGoToDate() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 3);
        Activity home = highlightsTab();
        assertTrue(texts(home).contains("Picture of the day"));
        Activity picture = openPictureOfTheDay(home);
        assertEquals("PicOfTheDayItemPreviewerScreen", picture.getClass().getSimpleName());
        // the stand-in's picture of the day is the user's newest picture: it is in the gallery already
        menu(picture, R.id.menuid_pic_of_the_day_import);
        // The newest picture is already in the gallery, so the import only shows this toast.
        assertTrue(await(() -> "This picture is already in your gallery.".equals(ShadowToast.getTextOfLatestToast())));

        menu(picture, R.id.menuid_pic_of_the_day_go_to_date);
        // Going to the date closes the viewer; its result, returned to home, switches to the All
        // view with the first picture's thumbnail.
        assertTrue(picture.isFinishing());
        returnResult(home, picture);
        assertTrue(await(() -> texts(home).contains("All")));
        assertNotNull(thumbnail(home, ids.get(0)));
    }

    private static com.google.gson.JsonObject json(String text) {
        return new com.google.gson.JsonParser().parse(text).getAsJsonObject();
    }

    @Test public void pictureOfTheDayOfFamilyMemberImported() throws Exception {
        // A second account owns the family and shares its one picture into it.
        String member = newAccountName();
        String id = newPictures(member, PASSWORD, 1).get(0);
        ServerClient other = client(member, PASSWORD);
        other.call("family", "save", json("{\"family\":{\"name\":\"F\"}}"));
        other.call("family/media", "share", json("{\"fdoids\":[\"" + id + "\"]}"));
        // The invite goes to an address built from the test user's account name.
        other.call("family/invite", "send", json("{\"invites\":[{\"email\":\"" + user + "@example.com\"}]}"));
        String mail = stub().mailsTo(user + "@example.com").get(0);
        // The test user's account is created only after the invite is sent, right before it is
        // accepted.
        stub().createUser(user, PASSWORD);
        // Here the token rides in the action string after "&", since this client's call takes only
        // a path, an action and a body.
        server().call("family/invite", "accept&" + mail.substring(mail.indexOf("token=")), null);

        Activity home = highlightsTab();
        Activity picture = openPictureOfTheDay(home);
        // the member's picture is not in the user's gallery: importing copies it there
        menu(picture, R.id.menuid_pic_of_the_day_import);
        // The test user uploaded nothing, so a count of 1 is the imported copy.
        assertTrue(await(() -> server().call("media", "count", null).getAsJsonObject("data").get("count").getAsInt() == 1));
        menu(picture, R.id.menuid_pic_of_the_day_go_to_date);
        returnResult(home, picture);
        // After going to the date, the gallery shows that one imported picture.
        assertTrue(await(() -> views(home, PictureThumbnailView.class).size() == 1));
    }

    @Test public void pictureOfTheDayDiscarded() throws Exception {
        newPictures(user, PASSWORD, 1);
        Activity home = highlightsTab();
        Activity picture = openPictureOfTheDay(home);
        menu(picture, R.id.menuid_pic_of_the_day_discard);
        tapInDialog("Cancel");
        // Cancel leaves the viewer open and the picture in place.
        assertFalse(picture.isFinishing());
        menu(picture, R.id.menuid_pic_of_the_day_discard);
        // The dialog's first text is its question.
        assertEquals("Discard the picture of the day?", dialogTexts().get(0));
        tapInDialog("OK");
        assertTrue(await(picture::isFinishing));
        returnResult(home, picture);
        // Once the viewer's result is returned, the card with the picture of the day is gone from
        // the tab.
        assertTrue(await(() -> !texts(home).contains("Picture of the day")));
    }
}
