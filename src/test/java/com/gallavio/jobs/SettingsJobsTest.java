/*
 * Robolectric tests, run on a screen 1000dp high, that drive the side and options menus of a
 * freshly logged-in user. They check which activity each entry starts, what toasts, dialogs and
 * log lines appear, and what the server keeps. Every test calls server() first. home() creates the
 * user with the password "secret1" and logs in with it; serverLanguage reads profile properties
 * with that same password, so any user it queries must have been created with it. Two tests play
 * the memory game from the About screen, pairing cards by their view tags.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidMemoryScreen;
import com.gallavio.androidsync.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.PhoneJobsDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, help and the other jobs of the menus: the configuration and This-device menus, help,
 * about and the log, the debug tools and the memory game, analytics, and what runs at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsJobsTest {

    @Before
    public void freshProgram() throws Exception {
        // Called for its effect only; each use calls server() again rather than keeping the
        // result.
        server();
    }

    private Activity home(String user) throws Exception {
        // The same password is used to log in right after, so the two must stay in step.
        server().createUser(user, "secret1");
        return loginToHome(user, "secret1");
    }

    @Test
    public void configurationAndThisDeviceMenusOpenTheirScreens() throws Exception {
        // Telephony is declared before home opens, because the configuration list asserted below,
        // with SMS and Call log, is the one for a phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity home = home("cid");
        Activity conf = sideMenu(home, R.id.menuid_mainscreen_configuration);
        // The calendar is switched off in this build
        assertEquals(Arrays.asList("Contacts", "SMS", "Call log", "App list", "Settings", "Help", "About", "Configuration"),
                texts(conf));
        clickText(conf, "Call log");
        // next returns the activity the tap started; its class is compared by simple name only.
        assertEquals("AndroidCallLogBackupScreen", next(conf).getClass().getSimpleName());

        Activity device = sideMenu(home, R.id.menuid_mainscreen_this_device);
        // Only the first four texts are checked: each of the two entries gives a title followed by
        // its description.
        assertEquals(Arrays.asList("Secure your stuff", "Back up the items of this phone.",
                "Free up space", "Let Gallavio remove the items already safe in the cloud."), texts(device).subList(0, 4));
        clickText(device, "Free up space");
        assertEquals("ExpandPhoneActivity", next(device).getClass().getSimpleName());
    }

    @Test
    public void helpPageOpensAndClosesWhenItIsDone() throws Exception {
        Activity conf = sideMenu(home("hal"), R.id.menuid_mainscreen_configuration);
        clickText(conf, "Help");
        Activity help = show(next(conf));
        WebView page = help.findViewById(R.id.actwebview_webview);
        String url = help.getString(R.string.help_web_view_url);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(texts(help).contains("Help"));
        // The help page is also fetched over HTTP from the stub server to check that it carries
        // the done link the callback step below stands in for.
        assertTrue(ServerClient.page(url).contains("<a href=\"/help/done\">"));
        // the page's own done link leads to the callback address
        shadowOf(page).getWebViewClient().onPageFinished(page, help.getString(R.string.help_web_view_callback));
        // The idle lets the screen react to the callback before isFinishing is read.
        idle(500);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndSendsTheLog() throws Exception {
        Activity conf = sideMenu(home("abby"), R.id.menuid_mainscreen_configuration);
        clickText(conf, "About");
        Activity about = show(next(conf));
        // The version string is fixed, so this check must change with the build's version.
        assertTrue(texts(about).contains("Version 20.0.20171026"));
        click(about, R.id.about_send_log);
        // Sending the log runs in the background, so the latest toast is read only after it has
        // had two seconds.
        idle(2000);
        assertEquals("The log was sent.", ShadowToast.getTextOfLatestToast());
    }

    /** The About screen, from the side menu's configuration screen. */
    private Activity about(String user) throws Exception {
        Activity conf = sideMenu(home(user), R.id.menuid_mainscreen_configuration);
        clickText(conf, "About");
        return next(conf);
    }

    @Test
    public void debugToolsTurnTheLogcatOn() throws Exception {
        Activity about = about("dee");
        // A long press on the version text is what opens the debug tools; the idle lets that start
        // happen before next is read.
        about.findViewById(R.id.about_version).performLongClick();
        idle(500);
        Activity tools = show(next(about));
        assertTrue(tools instanceof AndroidDebugToolScreen);
        clickText(tools, "Toggle logcat");
        assertEquals("Logcat enabled", ShadowToast.getTextOfLatestToast());
        // the app's own log now reaches logcat
        clickText(tools, "Log last crash stacktrace");
        // ShadowLog keeps every log call, so this checks the tool's output reached the platform
        // log.
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.contains("Last crash stacktrace: none")));
    }

    @Test
    public void memoryGameIsWonByMatchingEveryPair() throws Exception {
        Activity about = about("meg");
        // A long press on the icon opens the memory game, which greets the player with a dialog
        // that must be dismissed before cards take taps.
        about.findViewById(R.id.about_icon).performLongClick();
        idle(500);
        Activity game = next(about);
        assertTrue(game instanceof AndroidMemoryScreen);
        assertEquals("Know the Team!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the info panel stays hidden until a pair is found
        assertEquals(android.view.View.GONE, game.findViewById(R.id.memory_layinfopanel).getVisibility());
        // Cards with equal tags are the two halves of a pair, so grouping the twenty cards by tag
        // gives the clicks that make each match.
        Map<Object, List<ImageView>> pairs = new HashMap<>();
        for (int id : new int[]{R.id.memory_card01, R.id.memory_card02, R.id.memory_card03, R.id.memory_card04,
                R.id.memory_card05, R.id.memory_card06, R.id.memory_card07, R.id.memory_card08, R.id.memory_card09,
                R.id.memory_card10, R.id.memory_card11, R.id.memory_card12, R.id.memory_card13, R.id.memory_card14,
                R.id.memory_card15, R.id.memory_card16, R.id.memory_card17, R.id.memory_card18, R.id.memory_card19,
                R.id.memory_card20}) {
            ImageView card = game.findViewById(id);
            pairs.computeIfAbsent(card.getTag(), k -> new ArrayList<>()).add(card);
        }
        // a matched team member is shown with the name
        List<String> names = new ArrayList<>();
        for (List<ImageView> couple : pairs.values()) {
            couple.get(0).performClick();
            couple.get(1).performClick();
            // The short idle lets the match be judged before the panel's visibility is read.
            idle(100);
            if (game.findViewById(R.id.memory_layinfopanel).getVisibility() == android.view.View.VISIBLE) {
                names.add(((TextView) game.findViewById(R.id.memory_txtinfopanel)).getText().toString());
                // Back closes the panel; without it the next pair's check would see the previous
                // panel still visible and count a name twice.
                game.onBackPressed();
            }
        }
        // Nine counts only the pairs that showed the info panel; a pair that did not show it adds
        // no name.
        assertEquals(9, names.size());
        assertTrue(names.contains("Paolo Bianchi"));
        // The score dialog is the latest one once every pair has been clicked.
        assertEquals("Your score: 100%", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void screensAreReportedToTheAnalyticsMonitors() throws Exception {
        sideMenu(home("ana"), R.id.menuid_mainscreen_configuration);
        // The analytics monitors are checked through the log lines they write under their own
        // tags.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event ConfigurationScreen")));
        assertTrue(ShadowLog.getLogsForTag("EngagementAgent").stream().anyMatch(l -> l.msg.equals("startActivity ConfigurationScreen")));
    }

    private static String serverLanguage(String user) throws Exception {
        // Reads the user's properties through a direct SAPI query; the password is fixed, so the
        // user must have been made with "secret1".
        JsonArray properties = new SapiQuery(user, "secret1").post("profile/properties", "get", "{\"data\":{}}")
                .getAsJsonObject("data").getAsJsonArray("properties");
        for (JsonElement p : properties) {
            if (p.getAsJsonObject().get("name").getAsString().equals("portal.language")) {
                return p.getAsJsonObject().get("value").getAsString();
            }
        }
        // Null when the server has no portal.language property for the user.
        return null;
    }

    @Test
    public void deviceLanguageIsReportedToTheServerAtStart() throws Exception {
        home("lou");
        // With no language set on the server, the one present after login is what the app reported
        // from the device.
        assertEquals("en", serverLanguage("lou"));
    }

    @Test
    public void languageChosenOnTheServerIsKept() throws Exception {
        server().createUser("ita", "secret1");
        // The language is set on the server before the app's first login, so the assertion shows
        // the app's start did not overwrite it.
        new SapiQuery("ita", "secret1").post("profile/properties", "set",
                "{\"data\":{\"properties\":[{\"name\":\"portal.language\",\"value\":\"it\"}]}}");
        loginToHome("ita", "secret1");
        assertEquals("it", serverLanguage("ita"));
    }

    @Test
    public void memoryGameTakesNoCardWhileABadGuessFlipsBack() throws Exception {
        Activity about = about("mel");
        about.findViewById(R.id.about_icon).performLongClick();
        idle(500);
        Activity game = next(about);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Map<Object, List<ImageView>> byTag = new HashMap<>();
        for (int i = 1; i <= 20; i++) {
            // Card ids are looked up by name, with a two-digit number: i = 3 gives memory_card03.
            ImageView card = game.findViewById(game.getResources()
                    .getIdentifier(String.format("memory_card%02d", i), "id", game.getPackageName()));
            byTag.computeIfAbsent(card.getTag(), k -> new ArrayList<>()).add(card);
        }
        List<List<ImageView>> pairs = new ArrayList<>(byTag.values());
        // The first cards of two different pairs make a bad guess.
        pairs.get(0).get(0).performClick();
        pairs.get(1).get(0).performClick();
        // a tap already on its way when the bad guess blocked the clicks
        pairs.get(0).get(1).performClick();
        // The idle gives the bad guess time to flip back and unblock the cards.
        idle(1500);
        // Both halves of the first pair still enabled shows the late tap did not take its card as
        // a match.
        assertTrue(pairs.get(0).get(0).isEnabled());
        assertTrue(pairs.get(0).get(1).isEnabled());
    }
}
