package com.gallavio.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.stubs.sapiserver.SapiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

import static com.gallavio.android.AppDriver.click;
import static com.gallavio.android.AppDriver.idle;
import static com.gallavio.android.AppDriver.launch;
import static com.gallavio.android.AppDriver.loginToHome;
import static com.gallavio.android.AppDriver.next;
import static com.gallavio.android.AppDriver.show;
import static com.gallavio.android.AppDriver.texts;
import static com.gallavio.android.AppDriver.type;
import static com.gallavio.jobs.AccountDriver.*;
import static org.junit.Assert.*;

/**
 * The account jobs: e-mail, terms, plan, setup, profile, storage and trash, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Job 8: the e-mail address given in the flow reaches the server's profile; a malformed one is refused. */
    @Test public void emailReachesProfile() throws Exception {
        server().createUser("emma", "pw1");
        // walkTo logs in and passes earlier screens until the e-mail request screen is shown.
        Activity email = walkTo(launch(), "AndroidEmailRequestScreen", "emma", "pw1");
        type(email, R.id.emailrequestscreen_lblemail, "emma-at-home");
        click(email, R.id.emailrequestscreen_btncontinue);
        // A malformed address is refused with a toast, and no next screen is started.
        assertEquals(email.getString(R.string.emailrequestscreen_msgInvalidEmail), toast());
        assertNull(next(email));
        type(email, R.id.emailrequestscreen_lblemail, "emma@home.example");
        click(email, R.id.emailrequestscreen_btncontinue);
        assertNotNull(show(next(email)));
        // generic reads data.user.generic from the server's profile, so this checks the server,
        // not the app's copy.
        assertEquals("emma@home.example", generic("emma", "pw1").getString("useremail"));
    }

    /**
     * Job 9: terms not accepted yet are asked for at the next start; accepting them stores the
     * acceptance on the server and goes on to the home screen.
     */
    @Test public void termsAcceptedAreStoredOnServer() throws Exception {
        server().createUser("tina", "pw2");
        loginToHome("tina", "pw2");
        // After the restart, the next launch is expected to stop at the terms screen, and the
        // server is expected to hold no acceptance property yet.
        restart();
        Activity terms = show(next(launch()));
        assertEquals("AndroidTermsOfServiceScreen", name(terms));
        assertFalse(properties("tina", "pw2").toString().contains("accepted-terms-and-conditions"));
        // The URL the terms web view loaded is fetched through ServerClient.page, and the page
        // must contain the terms heading.
        String page = ServerClient.page(Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.terms_wvterms))
                .getLastLoadedUrl());
        assertTrue(page, page.contains("Terms and conditions"));
        click(terms, R.id.terms_btnaccept);
        idle(1000);
        // Accepting leads to the main screen, and only then does the acceptance property appear on
        // the server.
        assertEquals("AndroidMainScreen", name(show(next(terms))));
        assertTrue(properties("tina", "pw2").toString().contains("accepted-terms-and-conditions"));
    }

    /**
     * Job 10: the plans screen offers the paid plan, but choosing it is refused (payment required,
     * said once, with the current plan still shown once) and the account stays on the free plan.
     */
    @Test public void paidPlanIsRefusedAndAccountStaysFree() throws Exception {
        server().createUser("paul", "pw3");
        Activity account = account(loginToHome("paul", "pw3"));
        click(account, R.id.accountsettings_btnsubscription);
        Activity plans = show(next(account));
        idle(1000);
        // The list is measured and laid out by hand because a ListView creates its row views only
        // on layout; without that it would have no children to search.
        ListView list = plans.findViewById(R.id.subscriptions_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        View premium = null;
        // Looks for the row titled "Premium" (the last one wins); if none is found, premium stays
        // null and the click throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.subscriptions_item_available_display_name);
            if (title != null && "Premium".equals(title.getText().toString())) {
                premium = list.getChildAt(i);
            }
        }
        premium.findViewById(R.id.subscriptions_item_available_choose).performClick();
        idle(500);
        // The confirmation dialog must name the chosen plan before it is answered.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Premium"));
        yes();
        idle(1000);
        assertEquals("Your payment is due.", toast());
        // One header view means the current plan is shown once after the refusal; the server still
        // reports the free plan and the app's configuration is not premium.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("free", sapi("paul", "pw3", "subscription", "get", "", null).getJSONObject("data")
                .getJSONObject("subscription").getString("plan"));
        assertFalse(AppInitializer.i(plans).getConfiguration().getPremiumEnabled());
    }

    /** Job 11: choosing "On Wi-Fi only" in the setup wizard is stored as the upload setting. */
    @Test public void setupStoresWifiOnlyUpload() throws Exception {
        server().createUser("sid", "pw4");
        Activity setup = walkTo(launch(), "AndroidSetupScreen", "sid", "pw4");
        // The bandwidth saver status starts at 0; choosing the first option and pressing next
        // twice is expected to leave it at 1.
        assertEquals(0, AppInitializer.i(setup).getConfiguration().getBandwidthSaverStatus());
        ((RadioGroup) setup.findViewById(R.id.setup_grpoptions)).getChildAt(0).performClick();
        click(setup, R.id.intro_btnnext);
        click(setup, R.id.intro_btnnext);
        assertEquals("AndroidMainScreen", name(show(next(setup))));
        assertEquals(1, AppInitializer.i(setup).getConfiguration().getBandwidthSaverStatus());
    }

    /** Job 12: the name edited on the account screen reaches the server's profile. */
    @Test public void profileNameReachesServer() throws Exception {
        server().createUser("ivy", "pw5");
        Activity account = account(loginToHome("ivy", "pw5"));
        // field finds each input by its hint among the direct children of the profile container.
        field(account, "First name").setText("Ivy");
        field(account, "Last name").setText("Stone");
        // The confirm menu item sends the edit; idle gives the request time to reach the server
        // before it is read back.
        Shadows.shadowOf(account).clickMenuItem(R.id.menuid_edit_profile_confirm);
        idle(1500);
        JSONObject generic = generic("ivy", "pw5");
        assertEquals("Ivy", generic.getString("firstname"));
        assertEquals("Stone", generic.getString("lastname"));
    }

    /**
     * Job 12: a picture of the user's gallery chosen on the account screen becomes the profile
     * photo on the server, also when the screen is turned while the picker is open.
     */
    @Test public void profilePhotoReachesServer() throws Exception {
        server().createUser("pia", "pw9");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is uploaded as another client would, so the gallery has a picture to
        // choose once the services have synced.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        upload("pia", "pw9", "me.png", png.toByteArray());
        Activity home = loginToHome("pia", "pw9");
        grantStorage(home);
        // runServices starts the services the app asked for and lets them work for 3 s, enough for
        // the sync to bring the picture in.
        runServices(3000);
        Activity account = account(home);
        account.findViewById(R.id.account_imageview).performClick();
        // The picker is started for a result; the test builds that activity from the captured
        // intent, and recreate stands for the screen being turned while the picker is open.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(account).getNextStartedActivityForResult();
        Activity pictures = Robolectric.buildActivity(
                Class.forName(pick.intent.getComponent().getClassName()).asSubclass(Activity.class), pick.intent)
                .setup().recreate().get();
        idle(1000);
        // Clicks the first PictureThumbnailView found depth-first in the picker's view tree.
        find(pictures.getWindow().getDecorView(), "PictureThumbnailView").performClick();
        idle(500);
        pictures.findViewById(R.id.menuid_selectpicture_confirm).performClick();
        assertTrue(pictures.isFinishing());
        // The picker's result code and intent are handed back to the account screen by hand, as
        // Android would on return.
        Shadows.shadowOf(account).receiveResult(pick.intent, Shadows.shadowOf(pictures).getResultCode(),
                Shadows.shadowOf(pictures).getResultIntent());
        idle(1500);
        // The photo downloaded from the server must match the uploaded PNG byte for byte.
        assertArrayEquals(png.toByteArray(), download("pia", "pw9", "profile/photo", "photodownload"));
    }

    /**
     * Depth-first search in child order; returns the first view whose simple class name matches,
     * or null.
     */
    private static View find(View v, String className) {
        if (v.getClass().getSimpleName().equals(className)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), className);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only direct children of the container are checked; a missing hint fails the test with an
     * AssertionError.
     */
    private static TextView field(Activity account, String hint) {
        ViewGroup fields = account.findViewById(R.id.edit_personal_info_property_container);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View f = fields.getChildAt(i);
            if (f instanceof TextInputLayout && hint.equals(String.valueOf(((TextInputLayout) f).getHint()))) {
                return ((TextInputLayout) f).getEditText();
            }
        }
        throw new AssertionError("No field " + hint);
    }

    /**
     * Job 13: after a refresh the storage tab shows the account's quota and trash; emptying the
     * trash deletes the trashed items on the server and shows the new figures.
     */
    @Test public void emptyTrashDeletesTrashedItems() throws Exception {
        server().createUser("gina", "pw6");
        // 300000 bytes are kept and 200000 are soft-deleted, so the storage tab should show 0.5 MB
        // used and 0.2 MB in the trash, then 0.3 MB used and 0 MB in the trash after emptying.
        upload("gina", "pw6", "kept.jpg", new byte[300000]);
        String trashed = upload("gina", "pw6", "trashed.jpg", new byte[200000]);
        sapi("gina", "pw6", "media/picture", "delete", "&softdelete=true",
                "{\"data\":{\"pictures\":[\"" + trashed + "\"]}}");
        Activity home = loginToHome("gina", "pw6");
        grantStorage(home);
        runServices(3000);
        Activity account = account(home);
        ((ViewPager) account.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(500);
        assertTrue(texts(account).toString(), texts(account).contains("0.5 MB of 5 GB used"));
        assertTrue(texts(account).toString(), texts(account).contains("0.2 MB in the trash"));
        Shadows.shadowOf(account).clickMenuItem(R.id.menu_account_storage_empty_trash);
        yes();
        idle(1000);
        assertEquals("1 item was deleted from the trash.", toast());
        // The count of soft-deleted pictures on the server drops to 0 once the trash is emptied.
        assertEquals(0, sapi("gina", "pw6", "media/picture", "count", "&onlysoftdelete=true", null)
                .getJSONObject("data").getInt("count"));
        assertTrue(texts(account).toString(), texts(account).contains("0.3 MB of 5 GB used"));
        assertTrue(texts(account).toString(), texts(account).contains("0 MB in the trash"));
    }

    /** Job 14: logging out leads to the welcome screen, and the next start asks to log in again. */
    @Test public void logoutLeadsToWelcomeAndNextStartAsksToLogIn() throws Exception {
        server().createUser("leo", "pw7");
        Activity welcome = logout(account(loginToHome("leo", "pw7")));
        assertEquals("AndroidWelcomeScreen", name(welcome));
        // After the restart the launch still lands on the welcome screen, so the logout was stored
        // and not kept only in memory.
        restart();
        assertEquals("AndroidWelcomeScreen", name(show(next(launch()))));
    }

    /**
     * Job 14: when the password was changed elsewhere, the next refresh is refused (401) and the
     * app logs out to the login screen, telling why.
     */
    @Test public void passwordChangedElsewhereForcesLogout() throws Exception {
        SapiServer server = server();
        server.createUser("hank", "pw8");
        Activity home = loginToHome("hank", "pw8");
        // Creating the same user again with a new password stands for the change made elsewhere;
        // the password the app logged in with no longer matches.
        server.createUser("hank", "changed");
        grantStorage(home);
        // The services' refresh is expected to be refused, after which the home screen starts the
        // login screen with the invalid-credentials warning.
        runServices(3000);
        Activity login = show(next(home));
        assertEquals("AndroidLoginScreen", name(login));
        assertTrue(texts(login).toString(), texts(login).contains(login.getString(R.string.warning_bar_invalid_credentials)));
    }

    private static JSONObject generic(String user, String password) throws Exception {
        return sapi(user, password, "profile", "get", "", null).getJSONObject("data").getJSONObject("user")
                .getJSONObject("generic");
    }

    /**
     * Reads the account's properties from the server as a JSON array, searched as text by the
     * terms test.
     */
    private static JSONArray properties(String user, String password) throws Exception {
        return sapi(user, password, "profile/properties", "get", "", null).getJSONObject("data")
                .getJSONArray("properties");
    }

    /** Job 12: once the account screen is turned, the profile picture it showed before no longer listens for updates. */
    @Test public void turnedAccountScreenLeavesNoOldProfilePictureListening() throws Exception {
        server().createUser("rob", "pw10");
        Activity account = account(loginToHome("rob", "pw10"));
        account.recreate();
        idle(500);
        // Reads the bus's private map of message class to handler list by reflection, to see who
        // listens for profile updates after the recreate.
        java.lang.reflect.Field handlers = com.gallavio.util.bus.Bus.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        for (Object h : (java.util.List<?>) ((java.util.Map<?, ?>) handlers.get(com.gallavio.util.bus.Bus.getInstance()))
                .get(com.gallavio.client.controller.AccountSettingsScreenController.ProfileUpdatedMessage.class)) {
            // A listening fragment without a view would belong to the screen destroyed by the
            // turn, so each fragment found must still have one.
            if (h instanceof android.support.v4.app.Fragment) {
                assertNotNull(((android.support.v4.app.Fragment) h).getView());
            }
        }
    }
}
