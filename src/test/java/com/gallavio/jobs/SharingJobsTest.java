/*
 * Robolectric tests of the sharing flows, each starting with fresh() and ending with close(). A
 * test creates users and items on the stub server through Cloud, logs in to the app, and lets
 * runServices bring the items in before driving the screens. The results are checked on the server
 * side: the album members the label API returns, the messages mailsTo records for an address or
 * number, and the pages behind shared links, fetched over HTTP. The helpers album, link and
 * members wrap the label and media/set calls, building their JSON by string concatenation, so
 * names and ids must not contain quotes.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;

import com.gallavio.android.mediatype.picture.PictureThumbnailView;

import com.gallavio.androidsync.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.Jobs.*;
import static org.junit.Assert.*;

/**
 * The sharing jobs, from the program's start: share items by link or share sheet, send them by
 * e-mail or MMS, share albums and join them from their link.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    @Rule public final TestRule log = PRINT_LOG_ON_FAILURE;

    @Before public void freshProgram() throws Exception {
        fresh();
    }

    @After public void closeProgram() {
        close();
    }

    private static String page(String url) throws Exception {
        // try-with-resources closes the stream; an empty page would make next() throw.
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test public void getLinkOfItems() throws Exception {
        Cloud kate = user("kate", "pw1");
        kate.upload("picture", "harbour.jpg", picture());
        Activity home = loginToHome("kate", "pw1");
        // Services run for three seconds so the picture uploaded on the server reaches the grid
        // before it is selected.
        runServices(3000);

        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_share);
        actionItem(home, R.id.menuid_get_link);
        idle(2000);

        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is read from the first item of the primary clip, where Get link put it.
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(page(link).contains("harbour.jpg"));
    }

    @Test public void shareItemsWithShareSheet() throws Exception {
        Cloud liam = user("liam", "pw2");
        liam.upload("file", "recipes.txt", "flour, water".getBytes("UTF-8"));
        Activity home = loginToHome("liam", "pw2");
        runServices(3000);
        click(home, R.id.tab_docs);

        select(home, "recipes.txt");
        actionItem(home, R.id.menuid_share);
        actionItem(home, R.id.menuid_share_via);
        idle(2000);

        // The chooser wraps the real send intent in EXTRA_INTENT, so that intent is unwrapped
        // before its action and text are checked.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(page(send.getStringExtra(Intent.EXTRA_TEXT)).contains("recipes.txt"));
    }

    @Test public void sendItemsByEmail() throws Exception {
        Cloud mia = user("mia", "pw3");
        mia.upload("picture", "garden.jpg", picture());
        Activity home = loginToHome("mia", "pw3");
        runServices(3000);

        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_share);
        // Contact permissions are granted before the e-mail action, since the send screen's
        // recipient field reads contacts.
        Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        actionItem(home, R.id.menuid_share_via_email);
        idle(1000);
        Activity send = show(next(home));
        // The fake provider is registered under the contacts authority, so the screen's contact
        // queries and picks resolve to these two entries.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        long nora = contacts.addContact(null, null, "Nora Diaz", "+15550101");
        contacts.addEmail(nora, "diaz@example.com", null);
        long omar = contacts.addContact(null, null, "Omar", "+15550102");
        contacts.addEmail(omar, "omar@example.com", "Studio");
        AutoCompleteTextView to = send.findViewById(R.id.send_item_to_recipient);
        to.requestFocus();
        CursorAdapter suggestions = (CursorAdapter) to.getAdapter();
        // The adapter's filter query is run directly: "Nor" matches Nora Diaz, whose address
        // convertToString gives as the completion.
        Cursor typed = suggestions.runQueryOnBackgroundThread("Nor");
        assertTrue(typed.moveToFirst());
        assertEquals("diaz@example.com", suggestions.convertToString(typed));
        // Each pass taps the recipient label, which starts a pick, and answers it with the
        // contact's URI: CONTENT_URI with the id appended.
        for (long picked : new long[]{nora, omar}) {
            click(send, R.id.send_item_to_recipient_lbl);
            Shadows.shadowOf(send).receiveResult(Shadows.shadowOf(send).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, picked)));
        }
        menuItem(send, R.id.menuid_item_send);
        // Sending goes through the server, so the recorded mails are read only after three
        // seconds.
        idle(3000);

        String mail = sapi().mailsTo("diaz@example.com").get(0);
        // The link is taken from the first "http" to the end of the mail, so it must be the mail's
        // last text.
        assertTrue(page(mail.substring(mail.indexOf("http"))).contains("garden.jpg"));
        assertTrue(sapi().mailsTo("omar@example.com").get(0).contains("http"));
    }

    @Test public void sendItemsByMms() throws Exception {
        Cloud mia = user("mia", "pw3");
        mia.upload("picture", "pond.jpg", picture());
        Activity home = loginToHome("mia", "pw3");
        runServices(3000);

        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_share);
        actionItem(home, R.id.menuid_share_via_mms);
        Activity send = nextScreen(home);
        click(send, R.id.send_item_to_recipient_lbl);
        Uri picked = Uri.parse("content://com.android.contacts/data/7");
        // The stub cursor has one row: column 0 gives the number, any other column the name, and
        // close does nothing so the cursor can be read after the screen closes it.
        Shadows.shadowOf(send.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return column == 0 ? "+15550100" : "Ann Lee"; }
            @Override public void close() { }
        });
        Shadows.shadowOf(send).receiveResult(Shadows.shadowOf(send).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        menuItem(send, R.id.menuid_item_send);
        idle(3000);

        // The MMS is recorded under the phone number, the same way mails are recorded under
        // addresses.
        assertTrue(sapi().mailsTo("+15550100").get(0).contains("http"));
    }

    /** Makes an album of a new picture of the user and answers its id. */
    private static String album(Cloud owner, String name) throws Exception {
        // The album needs an item, so a picture named after it is uploaded first and its id put in
        // the label.
        String picture = owner.upload("picture", name + ".jpg", picture());
        return owner.call("label", "save", null, "{\"data\":{\"name\":\"" + name + "\",\"items\":[\""
                + picture + "\"]}}").getAsJsonObject("data").get("labelid").getAsString();
    }

    /** The link the owner gets for the album. */
    private static String link(Cloud owner, String album) throws Exception {
        // The share link is the url field at the top level of the reply, not inside data.
        return owner.call("media/set", "save", null, "{\"data\":{\"set\":{\"labelid\":\"" + album + "\"}}}")
                .get("url").getAsString();
    }

    /** The users of the album as the server has them. */
    private static String members(Cloud owner, String album) throws Exception {
        // Answers the users array as JSON text; callers look for a quoted name, so "pat" does not
        // match within a longer name.
        return owner.call("label", "get", null, "{\"data\":{\"labelids\":[\"" + album + "\"]}}")
                .getAsJsonObject("data").getAsJsonArray("labels").get(0).getAsJsonObject().get("users").toString();
    }

    @Test public void joinAlbumFromLink() throws Exception {
        Cloud olga = user("olga", "pw4");
        String album = album(olga, "Summer");
        String link = link(olga, album);
        user("pat", "pw5");
        loginToHome("pat", "pw5");

        // The link opens in the app; two screens on is the shared album with its Join button.
        Activity shared = nextScreen(nextScreen(open(link)));
        clickText(shared, "Join");
        idle(2000);

        // Membership is checked on the server, through the owner's account.
        assertTrue(members(olga, album).contains("\"pat\""));
        Activity albumScreen = nextScreen(shared);
        assertEquals("AndroidAlbumCollectionScreen", albumScreen.getClass().getSimpleName());
        // the joined album shows the owner's picture
        assertTrue(JobsDriver.await(() -> JobsDriver.views(albumScreen, PictureThumbnailView.class).size() == 1));
    }

    @Test public void leaveSharedAlbum() throws Exception {
        Cloud quinn = user("quinn", "pw6");
        String album = album(quinn, "Winter");
        String link = link(quinn, album);
        // The join query is the link's query renamed for the API: "…?joinLabelToken=abc" gives
        // "token=abc"; any other parameters pass along with it.
        user("rosa", "pw7").call("label", "join", link.substring(link.indexOf("?") + 1).replace("joinLabelToken", "token"), null);
        Activity home = loginToHome("rosa", "pw7");
        runServices(3000);

        sideMenuItem(home, R.id.menuid_mainscreen_shared);
        Activity shared = nextScreen(home);
        clickText(shared, "Winter");
        Activity albumScreen = nextScreen(shared);
        menuItem(albumScreen, R.id.menu_label_view_members);
        Activity members = nextScreen(albumScreen);
        assertTrue(texts(members).contains("quinn"));
        menuItem(members, R.id.menu_label_leave);
        answer("OK");
        idle(2000);

        // The server no longer lists the member once the leave has had two seconds.
        assertFalse(members(quinn, album).contains("\"rosa\""));
        // the album is gone for the member: its screen closes
        assertTrue(albumScreen.isFinishing());
    }

    @Test public void shareAlbumByLink() throws Exception {
        Cloud sara = user("sara", "pw8");
        String album = album(sara, "Autumn");
        Activity home = loginToHome("sara", "pw8");
        runServices(3000);

        clickText(home, "Albums");
        clickText(home, "Autumn");
        Activity albumScreen = nextScreen(home);
        menuItem(albumScreen, R.id.menu_label_get_link);
        idle(2000);

        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // 15 is the length of "joinLabelToken=", and splitting at & keeps the value alone:
        // "x?joinLabelToken=abc&y=1" gives "abc".
        String token = link.substring(link.indexOf("joinLabelToken=") + 15).split("&")[0];
        user("tom", "pw9").call("label", "join", "token=" + token, null);
        assertTrue(members(sara, album).contains("\"tom\""));
    }

    @Test public void albumSharedBeforeLoginKeepsItsSharingMenus() throws Exception {
        Cloud abe = user("abe", "pw14");
        // The album is shared through the API before the app first logs in, so the app only ever
        // sees it already shared.
        link(abe, album(abe, "Dunes"));
        Activity home = loginToHome("abe", "pw14");
        runServices(3000);

        clickText(home, "Albums");
        clickText(home, "Dunes");
        // The album screen's menu is read from the ActionMenuView in its window, checking
        // visibility without opening it.
        Menu menu = find(nextScreen(home).getWindow().getDecorView(), ActionMenuView.class).getMenu();
        assertTrue(menu.findItem(R.id.menu_label_view_members).isVisible());
        assertTrue(menu.findItem(R.id.menu_label_remove_share).isVisible());
    }

    @Test public void sendToInvalidRecipientSendsNothing() throws Exception {
        Cloud uri = user("uri", "pw10");
        uri.upload("picture", "field.jpg", picture());
        Activity home = loginToHome("uri", "pw10");
        runServices(3000);

        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_share);
        actionItem(home, R.id.menuid_share_via_email);
        Activity send = nextScreen(home);
        // "vera" is not an e-mail address, so the send must be refused.
        type(send, R.id.send_item_to_recipient, "vera");
        menuItem(send, R.id.menuid_item_send);
        idle(2000);

        assertEquals("A recipient is not valid.", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        // Nothing recorded for "vera" shows the refused send did not reach the server either.
        assertTrue(sapi().mailsTo("vera").isEmpty());
    }

    @Test public void joinOwnAlbumFromLink() throws Exception {
        Cloud wil = user("wil", "pw11");
        String link = link(wil, album(wil, "Spring"));
        loginToHome("wil", "pw11");

        Activity shared = nextScreen(nextScreen(open(link)));
        clickText(shared, "Join");
        idle(2000);

        assertEquals("You own this album.", ShadowToast.getTextOfLatestToast());
        // Joining one's own album starts no further screen.
        assertNull(next(shared));
    }

    @Test public void shareAlbumByEmail() throws Exception {
        Cloud yara = user("yara", "pw12");
        String album = album(yara, "Lakes");
        Activity home = loginToHome("yara", "pw12");
        runServices(3000);

        clickText(home, "Albums");
        clickText(home, "Lakes");
        Activity albumScreen = nextScreen(home);
        menuItem(albumScreen, R.id.menu_label_share);
        Activity send = nextScreen(albumScreen);
        type(send, R.id.send_item_to_recipient, "zoe@example.com");
        menuItem(send, R.id.menuid_item_send);
        idle(3000);

        String mail = sapi().mailsTo("zoe@example.com").get(0);
        String link = mail.substring(mail.indexOf("http"));
        String token = link.substring(link.indexOf("joinLabelToken=") + 15).split("&")[0];
        user("zoe", "pw13").call("label", "join", "token=" + token, null);
        assertTrue(members(yara, album).contains("\"zoe\""));
    }

    @Test public void recipientTypedAfterAChipIsCompletedOnItsOwn() throws Exception {
        com.gallavio.android.activities.view.ChipsMultiAutoCompleteTextview to =
                new com.gallavio.android.activities.view.ChipsMultiAutoCompleteTextview(org.robolectric.RuntimeEnvironment.getApplication());
        // With a threshold of 2, filtering needs two typed characters.
        to.setThreshold(2);
        to.setChips(java.util.Collections.singletonList(
                new com.gallavio.client.services.ContactShareViaService("Nora Diaz", "diaz@example.com")));
        to.append("o");
        // After the chip, "o" alone is one character, so the chip's text does not count towards
        // the threshold; "om" then reaches it.
        assertFalse(to.enoughToFilter());
        to.append("m");
        assertTrue(to.enoughToFilter());
    }

    @Test public void linkGotIsNotCopiedAgainByALaterPreview() throws Exception {
        Cloud ned = user("ned", "pw14");
        String id = ned.upload("picture", "pier.jpg", picture());
        Activity home = loginToHome("ned", "pw14");
        runServices(3000);
        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_share);
        actionItem(home, R.id.menuid_get_link);
        idle(2000);

        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is emptied so that any later copy would show up in the check below.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", ""));
        com.gallavio.storage.Table gallery = com.gallavio.client.controller.Controller.getInstance().getRefreshablePluginManager()
                .getRefreshablePlugin(com.gallavio.client.refreshable.RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        // The item's local key is found from its server id in the gallery's metadata table.
        Long key = (Long) com.gallavio.client.source.metadata.MediaMetadataUtils.getItemFromGuid(id, gallery).getKey();
        // A preview download message for that item is sent on the bus.
        com.gallavio.util.bus.BusService.sendMessage(
                new com.gallavio.client.engine.ItemPreviewDownloaderMessage(key, "/preview.jpg", gallery.getName()));
        idle(1000);
        // The clipboard still empty after the preview shows the link was not copied again.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
