/*
 * Drives the app through family hub flows under Robolectric, and checks each result both on screen
 * and on the server. Server state is arranged directly with a Cloud client's call(...), which
 * takes a path, an action, an optional extra argument and a JSON body. The user's side goes
 * through AppDriver helpers: login, clicks, typing and menu taps, then idle so background work can
 * finish. family(...) reads back the first family the server lists for a user, so assertions see
 * what the server stored. Invitation mails come from sapi().mailsTo(...), and their link or token
 * is cut out of the mail text.
 */
package com.gallavio.jobs;

import android.app.Activity;

import com.gallavio.androidsync.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.Jobs.*;
import static org.junit.Assert.*;

/**
 * The family hub jobs, from the program's start: create a family and invite, join from the
 * invitation link, post and remove items, manage members and invites, leave or delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    /**
     * JUnit applies this rule around every test method; it holds a shared constant from the static
     * imports.
     */
    @Rule public final TestRule log = PRINT_LOG_ON_FAILURE;

    @Before public void freshProgram() throws Exception {
        // Every test begins with fresh(), and the assertions below count users and invites as
        // exact numbers, such as 1 or 2 users.
        fresh();
    }

    @After public void closeProgram() {
        // JUnit runs @After methods even when a test's assertion fails, so close() follows every
        // fresh().
        close();
    }

    /** The family of the user as the server has it. */
    private static JsonObject family(Cloud cloud) throws Exception {
        // Passes null for both the extra argument and the body, then walks data.families[0]; if
        // the user is in no family, get(0) throws, so tests that expect no family check the
        // array's size instead.
        return cloud.call("family", "get", null, null).getAsJsonObject("data")
                .getAsJsonArray("families").get(0).getAsJsonObject();
    }

    @Test public void createFamilyAndInvite() throws Exception {
        Cloud carol = user("carol", "pw1");
        Activity home = loginToHome("carol", "pw1");
        click(home, R.id.tab_family);
        click(home, R.id.frafamilycreate_button);
        // The screen that the create button starts is where the address is typed, and confirming
        // it creates the family along with its first invite.
        Activity invite = show(next(home));
        type(invite, R.id.familyinviteedittext, "dave@example.com");
        // The OK action is an options-menu item, so it is clicked through Robolectric's shadow of
        // the activity rather than through a view.
        Shadows.shadowOf(invite).clickMenuItem(R.id.menu_invite_ok);
        idle(2000);

        // The creator is the first member, the typed address is the first pending invite, exactly
        // one mail goes to it, and the invite screen closes itself.
        JsonObject family = family(carol);
        assertEquals("carol", family.getAsJsonArray("users").get(0).getAsJsonObject().get("userid").getAsString());
        assertEquals("dave@example.com", family.getAsJsonArray("invites").get(0).getAsJsonObject().get("email").getAsString());
        assertEquals(1, sapi().mailsTo("dave@example.com").size());
        assertTrue(invite.isFinishing());
    }

    @Test public void joinFamilyFromLink() throws Exception {
        Cloud erin = user("erin", "pw2");
        // The family and its invite are set up straight on the server, so only the joining side
        // goes through the screens.
        erin.call("family", "save", null, "{\"data\":{\"family\":{\"name\":\"Erins\"}}}");
        erin.call("family/invite", "send", null, "{\"data\":{\"invites\":[{\"email\":\"frank@example.com\"}]}}");
        List<String> mails = sapi().mailsTo("frank@example.com");
        // Keeps the mail from its first "http" to its end, so the link must close the mail text;
        // anything after it would become part of the URL.
        String link = mails.get(0).substring(mails.get(0).indexOf("http"));
        user("frank", "pw3");
        loginToHome("frank", "pw3");

        Activity home = show(next(open(link)));
        clickText(home, "Join");
        idle(2000);

        // Two users: the creator and the one who joined through the link.
        assertEquals(2, family(erin).getAsJsonArray("users").size());
        assertTrue(texts(home).contains("You joined the family hub."));
        assertEquals("Importing the items of the family hub…", ShadowToast.getTextOfLatestToast());
    }

    @Test public void postToFamily() throws Exception {
        Cloud gina = user("gina", "pw4");
        gina.call("family", "save", null, "{\"data\":{\"family\":{\"name\":\"Ginas\"}}}");
        // The picture is uploaded before login, and runServices(3000) gives the app time to sync
        // it so the grid has an item to select.
        String id = gina.upload("picture", "lake.jpg", picture());
        Activity home = loginToHome("gina", "pw4");
        runServices(3000);

        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_share);
        actionItem(home, R.id.menuid_post_to_family);
        idle(2000);

        // The first timeline entry lists the posted ids, and with a single upload its first id
        // must be the uploaded one.
        assertEquals(id, gina.call("family/timeline", "get", null, null).getAsJsonObject("data")
                .getAsJsonArray("timeline").get(0).getAsJsonObject().getAsJsonArray("ids").get(0).getAsString());
    }

    @Test public void removeMember() throws Exception {
        Cloud hank = user("hank", "pw5");
        hank.call("family", "save", null, "{\"data\":{\"family\":{\"name\":\"Hanks\"}}}");
        // Two invites are sent but only one is accepted, so the members screen shows one member
        // beside the owner and a pending invitation.
        hank.call("family/invite", "send", null, "{\"data\":{\"invites\":[{\"email\":\"ivy@example.com\"},{\"email\":\"jo@example.com\"}]}}");
        String mail = sapi().mailsTo("ivy@example.com").get(0);
        // The substring from "token=" to the mail's end is passed as the call's extra argument.
        user("ivy", "pw6").call("family/invite", "accept", mail.substring(mail.indexOf("token=")), null);
        Activity home = loginToHome("hank", "pw5");
        click(home, R.id.tab_family);

        menuItem(home, R.id.menuid_show_family_members);
        Activity members = show(next(home));
        // The screen's texts serve as the failure message, so a mismatch shows what the members
        // screen held.
        assertTrue(texts(members).toString(), texts(members).toString().contains("Invitation pending: it expires"));
        rowItem(members, "ivy", R.id.menuid_familymember_remove);
        answer("Remove");
        idle(1000);

        // After the removal only the owner remains.
        assertEquals(1, family(hank).getAsJsonArray("users").size());
    }

    @Test public void inviteWithoutValidAddressCreatesNoFamily() throws Exception {
        Cloud jack = user("jack", "pw7");
        Activity home = loginToHome("jack", "pw7");
        click(home, R.id.tab_family);
        click(home, R.id.frafamilycreate_button);
        Activity invite = nextScreen(home);
        // Text that is not an e-mail address: the flow must refuse it and create no family, as the
        // assertions below check.
        type(invite, R.id.familyinviteedittext, "jill at home");
        Shadows.shadowOf(invite).clickMenuItem(R.id.menu_invite_ok);
        idle(1000);

        assertEquals("Add at least one e-mail address to invite.", ShadowToast.getTextOfLatestToast());
        // The size is checked here instead of calling family(...), which would throw on the empty
        // list.
        assertEquals(0, jack.call("family", "get", null, null).getAsJsonObject("data").getAsJsonArray("families").size());
        assertFalse(invite.isFinishing());
    }

    @Test public void joinFromUnknownLinkShowsError() throws Exception {
        Cloud kim = user("kim", "pw8");
        loginToHome("kim", "pw8");

        // An invitation URL on the server's base address, with a token the server never issued.
        Activity home = nextScreen(open(sapi().getBaseUrl() + "/client-action/family/invite/?token=unknown"));
        clickText(home, "Join");
        idle(2000);

        assertTrue(texts(home).contains("You could not join the family hub."));
        assertEquals(0, kim.call("family", "get", null, null).getAsJsonObject("data").getAsJsonArray("families").size());
    }

    @Test public void memberLeavesFamily() throws Exception {
        Cloud lena = user("lena", "pw9");
        lena.call("family", "save", null, "{\"data\":{\"family\":{\"name\":\"Lenas\"}}}");
        lena.call("family/invite", "send", null, "{\"data\":{\"invites\":[{\"email\":\"max@example.com\"}]}}");
        String mail = sapi().mailsTo("max@example.com").get(0);
        // The member accepts on the server, so the screens start with that user already in the
        // family.
        user("max", "pw10").call("family/invite", "accept", mail.substring(mail.indexOf("token=")), null);
        Activity home = loginToHome("max", "pw10");
        click(home, R.id.tab_family);

        menuItem(home, R.id.menuid_show_family_members);
        Activity members = nextScreen(home);
        menuItem(members, R.id.menu_exit_family);
        answer("OK");
        idle(2000);

        // Read through the owner's client, since the member who left has no family to read.
        assertEquals(1, family(lena).getAsJsonArray("users").size());
    }

    @Test public void importFromFamily() throws Exception {
        Cloud nina = user("nina", "pw11");
        nina.call("family", "save", null, "{\"data\":{\"family\":{\"name\":\"Ninas\"}}}");
        String posted = nina.upload("picture", "kite.jpg", picture());
        // The item is shared into the family before the invite, so the new member finds it after
        // joining.
        nina.call("family/media", "share", null, "{\"data\":{\"fdoids\":[\"" + posted + "\"]}}");
        nina.call("family/invite", "send", null, "{\"data\":{\"invites\":[{\"email\":\"otto@example.com\"}]}}");
        String mail = sapi().mailsTo("otto@example.com").get(0);
        Cloud otto = user("otto", "pw12");
        otto.call("family/invite", "accept", mail.substring(mail.indexOf("token=")), null);
        Activity home = loginToHome("otto", "pw12");
        runServices(3000);
        click(home, R.id.tab_family);

        select(home, R.id.fullsource_gridview);
        actionItem(home, R.id.menuid_multiselect_importToMyAccount);
        idle(2000);

        // The joining user uploaded nothing, so a count above zero can only come from the import.
        assertTrue(otto.call("media", "count", null, null).getAsJsonObject("data").get("count").getAsInt() > 0);
    }
}
