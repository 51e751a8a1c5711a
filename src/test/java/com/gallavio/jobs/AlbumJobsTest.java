/*
 * Drives the app through Robolectric to check album, face and montage work end to end. Each test
 * makes pictures and albums for a fresh account through the server client, logs in to the home
 * screen, and taps menus, dialogs, thumbnails and list rows. It then polls the server with await
 * until the change shows, and compares album item ids. The helpers chain: albumsTab selects the
 * tab, row finds an album's row by its text, and openAlbum clicks that row and returns the next
 * screen. The face and montage tests turn on server features through server().call before opening
 * any screen.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.gallavio.android.mediatype.picture.PictureThumbnailView;
import com.gallavio.androidsync.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.JobsDriver.*;
import static org.junit.Assert.*;

/**
 * Jobs 38-41, 43 and 44: albums, faces and montages, from the program's start on. Each test has an
 * account of its own, with the pictures and albums it makes on the SAPI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * Set by account() before each test, so server() and home() always act on this test's own
     * account.
     */
    private String user;
    private static final String PASSWORD = "pw2";

    @org.junit.Rule public LogOnFailure log = new LogOnFailure();

    @org.junit.Before public void account() {
        user = newAccountName();
    }

    /**
     * The await lambdas call this on every poll, so each check asks the server again instead of
     * reusing an album fetched earlier.
     */
    private ServerClient server() throws Exception {
        return client(user, PASSWORD);
    }

    /** The ids of the items of the album as the server keeps them. */
    private static List<String> items(JsonObject album) {
        // Keeps the server's order, so comparing against a subList of ids checks order as well as
        // membership.
        List<String> ids = new ArrayList<String>();
        for (com.google.gson.JsonElement id : album.getAsJsonArray("items")) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    /** Shows the Albums tab of the home screen. */
    private static void albumsTab(Activity home) throws InterruptedException {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        // Gives the tab switch and its list time to settle before a caller looks for rows.
        idle(1000);
    }

    /** The row of the album with the name in the list. */
    private static android.view.View row(RecyclerView list, String name) {
        // Only the list's current children are searched, so the album must be among the rows laid
        // out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (android.widget.TextView t : views(list.getChildAt(i), android.widget.TextView.class)) {
                // Any TextView of the row may match, but the whole text must equal the name
                // exactly.
                if (name.contentEquals(t.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        // Fails with the album's name instead of returning null, so the test report shows which
        // album was missing.
        throw new AssertionError("No album " + name);
    }

    /** Opens the album with the name from the Albums tab. */
    private static Activity openAlbum(Activity home, String name) throws Exception {
        albumsTab(home);
        row((RecyclerView) home.findViewById(R.id.actlabel_list), name).performClick();
        idle(500);
        // The click starts the album screen, and the wait above lets it be started before next()
        // picks it up.
        return next(home);
    }

    @Test public void createAlbumPickingItems() throws Exception {
        // With pictures a and b, the picker's thumbnail at index 1 is b, so the album is expected
        // to hold only [b], which is ids.subList(1, 2).
        List<String> ids = newPictures(user, PASSWORD, 2);
        Activity home = home(user, PASSWORD);
        albumsTab(home);
        menu(home, R.id.menuid_label_create);
        typeInDialog("Picked");
        tapInDialog("OK");
        Activity picker = nextForResult(home);
        views(picker, PictureThumbnailView.class).get(1).performClick();
        idle(500);
        menu(picker, R.id.menuid_pick_items_from_source_done);
        returnResult(home, picker);
        // The album is created asynchronously after the picker returns, so its existence is
        // awaited before its items are read.
        assertTrue(await(() -> server().album("Picked") != null));
        assertEquals(ids.subList(1, 2), items(server().album("Picked")));
        assertTrue(await(() -> texts(home).contains("Picked")));
    }

    @Test public void browseAlbumShowsItsItems() throws Exception {
        // The album gets only the first two of three pictures, so "2 items" and two thumbnails
        // show that the third is left out.
        List<String> ids = newPictures(user, PASSWORD, 3);
        server().newAlbum("Browsed", ids.subList(0, 2));
        Activity album = openAlbum(home(user, PASSWORD), "Browsed");
        assertEquals("AndroidAlbumView", album.getClass().getSimpleName());
        assertTrue(texts(album).containsAll(java.util.Arrays.asList("Browsed", "2 items")));
        assertEquals(2, views(album, PictureThumbnailView.class).size());
        // montages are not on for the account: no play button
        assertFalse(album.findViewById(R.id.cover_items_play_montage).isShown());
    }

    @Test public void addSelectionToExistingAndNewAlbum() throws Exception {
        // Existing starts as [ids0]; selecting two pictures and adding them should give [ids0,
        // ids1], with ids0 kept once.
        List<String> ids = newPictures(user, PASSWORD, 3);
        server().newAlbum("Existing", ids.subList(0, 1));
        Activity home = home(user, PASSWORD);
        selectPictures(home, 2);
        menu(home, R.id.menuid_multiselect_addtolabel);
        Activity picker = nextForResult(home);
        row((RecyclerView) picker.findViewById(R.id.actlabel_list), "Existing").performClick();
        returnResult(home, picker);
        assertTrue(await(() -> items(server().album("Existing")).size() == 2));
        assertEquals(ids.subList(0, 2), items(server().album("Existing")));

        // One selected picture goes to a new album made from inside the picker, so Fresh is
        // expected to be [ids0].
        selectPictures(home, 1);
        menu(home, R.id.menuid_multiselect_addtolabel);
        picker = nextForResult(home);
        menu(picker, R.id.menuid_addlabel);
        typeInDialog("Fresh");
        tapInDialog("OK");
        returnResult(home, picker);
        assertTrue(await(() -> server().album("Fresh") != null));
        assertEquals(ids.subList(0, 1), items(server().album("Fresh")));

        // adding what the album has already changes nothing
        selectPictures(home, 1);
        menu(home, R.id.menuid_multiselect_addtolabel);
        picker = nextForResult(home);
        row((RecyclerView) picker.findViewById(R.id.actlabel_list), "Fresh").performClick();
        returnResult(home, picker);
        // The latest toast is polled because it appears only after the add is handled; the
        // unchanged item list below shows nothing was added twice.
        assertTrue(await(() -> "The items are already in \"Fresh\".".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(ids.subList(0, 1), items(server().album("Fresh")));
    }

    @Test public void renameThenDeleteAlbum() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 1);
        // The id is kept so the check after renaming can show the same album was renamed, not
        // replaced by a new one.
        String id = server().newAlbum("Spring", ids);
        Activity album = openAlbum(home(user, PASSWORD), "Spring");
        menu(album, R.id.menu_label_rename);
        typeInDialog("Autumn");
        tapInDialog("OK");
        assertTrue(await(() -> server().album("Autumn") != null));
        assertEquals(id, server().album("Autumn").get("labelid").getAsString());

        menu(album, R.id.menu_label_delete);
        // The confirmation already uses the new name, which shows the screen picked up the rename.
        assertEquals("Delete \"Autumn\"?", dialogTexts().get(0));
        tapInDialog("OK");
        assertTrue(await(() -> server().album("Autumn") == null));
        // Deleting the album also closes its screen.
        assertTrue(album.isFinishing());
    }

    @Test public void removeItemAndChangeCover() throws Exception {
        // Album [ids0, ids1, ids2]; removing ids2 should leave [ids0, ids1]; then ids1 is picked
        // as the cover and must come back as coverid.
        List<String> ids = newPictures(user, PASSWORD, 3);
        server().newAlbum("Covered", ids);
        Activity album = openAlbum(home(user, PASSWORD), "Covered");
        menu(album, R.id.menuid_enter_multiselect);
        thumbnail(album, ids.get(2)).performClick();
        menu(album, R.id.menuid_multiselect_removefromlabel);
        assertTrue(await(() -> items(server().album("Covered")).size() == 2));
        assertEquals(ids.subList(0, 2), items(server().album("Covered")));

        menu(album, R.id.menu_label_setcover);
        Activity picker = nextForResult(album);
        thumbnail(picker, ids.get(1)).performClick();
        idle(500);
        menu(picker, R.id.menuid_pick_items_from_source_done);
        returnResult(album, picker);
        assertTrue(await(() -> ids.get(1).equals(server().album("Covered").get("coverid").getAsString())));
    }

    /** Opens the search screen from the home screen's tool bar. */
    private static Activity search(Activity home) throws Exception {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_new_search, 0);
        // The first wait lets the menu action start the search screen; the second lets that screen
        // fill in before texts are read.
        idle(500);
        Activity search = next(home);
        idle(1000);
        return search;
    }

    @Test public void turnOnFaceGrouping() throws Exception {
        newPictures(user, PASSWORD, 1);
        Activity search = search(home(user, PASSWORD));
        assertTrue(texts(search).contains("Group your photos by the faces in them."));
        search.findViewById(R.id.btn_enable_face).performClick();
        assertTrue(await(() -> texts(search).contains("Your photos are being grouped by faces.")));
        // Checks that the tap reached the server, not only that the screen changed.
        assertEquals("ACTIVE", server().feature("facerecognition"));
    }

    @Test public void faceAlbumsShownAndMerged() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 3);
        server().call("features/facerecognition", "activate", null);
        // the server's face grouping found two groups
        server().newLabel("Bea", "face", ids.subList(0, 2));
        server().newLabel("Beatrice", "face", ids.subList(2, 3));
        Activity search = search(home(user, PASSWORD));
        assertTrue(texts(search).containsAll(java.util.Arrays.asList("Faces", "Bea", "Beatrice")));
        search.findViewById(R.id.faces_container).findViewById(R.id.search_suggestion_more_button).performClick();
        idle(500);
        Activity faces = next(search);
        RecyclerView list = (RecyclerView) faces.findViewById(R.id.actlabel_list);
        // The long click starts selection with only Bea, so the first merge attempt must refuse.
        row(list, "Bea").performLongClick();
        idle(300);
        menu(faces, R.id.menu_merge_labels);
        assertEquals("Select at least two to merge.", dialogTexts().get(0));
        // Dismisses the refusal by tapping the dialog's last text, its button, whatever that
        // button's label is.
        tapInDialog(dialogTexts().get(dialogTexts().size() - 1));
        row(list, "Beatrice").performClick();
        idle(300);
        menu(faces, R.id.menu_merge_labels);
        assertEquals("Merge the selected faces into \"Bea\"?", dialogTexts().get(0));
        tapInDialog("Merge");
        // After the merge, Beatrice is gone and Bea holds [ids0, ids1, ids2].
        assertTrue(await(() -> server().album("Beatrice") == null));
        assertEquals(ids, items(server().album("Bea")));
    }

    @Test public void playMontageLoadsServerPage() throws Exception {
        List<String> ids = newPictures(user, PASSWORD, 2);
        server().call("features/montages", "activate", null);
        String id = server().newAlbum("Played", ids);
        Activity album = openAlbum(home(user, PASSWORD), "Played");
        album.findViewById(R.id.cover_items_play_montage).performClick();
        idle(500);
        Activity montage = next(album);
        assertTrue(await(() -> Shadows.shadowOf((WebView) montage.findViewById(R.id.montage_webview)).getLastLoadedUrl() != null));
        Uri url = Uri.parse(Shadows.shadowOf((WebView) montage.findViewById(R.id.montage_webview)).getLastLoadedUrl());
        // With the query removed, the URL must be the server's base URL plus "/morphcast/".
        assertEquals(stub().getBaseUrl() + "/morphcast/", url.buildUpon().clearQuery().build().toString());
        assertEquals(id, url.getQueryParameter("labelid"));
        // The validation key in the URL must resolve back to this test's user.
        assertEquals(user, ServerClient.userOfKey(stub(), url.getQueryParameter("validationkey")));
        String page = ServerClient.page(url.toString());
        // The montage page must link downloads of both pictures; the page text is the failure
        // message.
        assertTrue(page, page.contains("/download/" + ids.get(0) + "?") && page.contains("/download/" + ids.get(1) + "?"));
    }
}
