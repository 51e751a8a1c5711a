package com.gallavio.jobs;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.androidsync.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.Jobs.*;
import static org.junit.Assert.*;

/**
 * The connected services jobs, from the program's start: connect a service on its sign-in page,
 * import from a connected service, disconnect it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

    @Rule public final TestRule log = PRINT_LOG_ON_FAILURE;

    @Before public void freshProgram() throws Exception {
        fresh();
    }

    @After public void closeProgram() {
        close();
    }

    /** The service of the user as the server has it. */
    private static JsonObject service(Cloud cloud, String name) throws Exception {
        return cloud.call("externalservice", "get", "servicename=" + name, null).getAsJsonObject("data");
    }

    /** Authorizes the service with a token, as the app does after the service's own sign-in. */
    private static void connect(Cloud cloud, String name) throws Exception {
        cloud.call("externalservice/authorization", "save", null, "{\"data\":{\"servicename\":\"" + name
                + "\",\"token\":\"t0k3n\",\"accountname\":\"someone\"}}");
    }

    /** Puts a picture in the account that someone keeps on the service. */
    private static void putOnService(String name, String accountName, String picture) throws Exception {
        HttpURLConnection upload = (HttpURLConnection) new URL(sapi().getBaseUrl() + "/externalservice/" + name
                + "/media?accountname=" + accountName + "&name=" + picture).openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(picture());
        assertEquals(200, upload.getResponseCode());
    }

    /** The names of the user's pictures on the server, with the service each came from. */
    private static String pictures(Cloud cloud) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JsonElement picture : cloud.call("media/picture", "get", null, null).getAsJsonObject("data")
                .getAsJsonArray("pictures")) {
            names.append(picture.getAsJsonObject().get("name").getAsString()).append(" from ")
                    .append(picture.getAsJsonObject().getAsJsonObject("origin").get("name").getAsString()).append(';');
        }
        return names.toString();
    }

    /**
     * On the sign-in screen, which shows the service's page, signs in as the service account, as the
     * browser would with the session the app set as its cookie, and follows where the page sends it.
     */
    private static void signIn(Activity signIn, String accountName) throws Exception {
        WebView web = signIn.findViewById(R.id.serviceauthenticator_weburl);
        assertTrue(JobsDriver.await(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null));
        String authUrl = Shadows.shadowOf(web).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(authUrl));
        page.setDoOutput(true);
        page.getOutputStream().write(("accountname=" + accountName).getBytes("UTF-8"));
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page.getHeaderField("Location"), null);
    }

    /** Opens My connections from the side menu of the home screen. */
    private static Activity myConnections(Activity home) throws Exception {
        sideMenuItem(home, R.id.menuid_mainscreen_my_connections);
        return nextScreen(home);
    }

    /** Jobs 54 and 55: signing in on the service's page connects it, and its items are imported. */
    @Test public void connectServiceWithWebSignIn() throws Exception {
        Cloud uma = user("uma", "pw1");
        putOnService("instagram", "uma.insta", "sea.jpg");
        Activity home = loginToHome("uma", "pw1");
        Activity connections = myConnections(home);
        clickText(connections, "Instagram");
        Activity settings = nextScreen(connections);
        click(settings, R.id.servicesettings_button);
        Activity signIn = nextScreen(settings);
        WebView web = signIn.findViewById(R.id.serviceauthenticator_weburl);
        assertTrue(JobsDriver.await(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null));
        assertEquals(service(uma, "instagram").get("authurl").getAsString(), Shadows.shadowOf(web).getLastLoadedUrl());
        signIn(signIn, "uma.insta");

        assertTrue(JobsDriver.await(signIn::isFinishing));
        assertTrue(service(uma, "instagram").get("authorized").getAsBoolean());
        assertEquals("sea.jpg from instagram;", pictures(uma));
        // the app's own record of the service is the refreshed one, with its account
        connections = myConnections(home);
        clickText(connections, "Instagram");
        assertTrue(texts(nextScreen(connections)).contains("uma.insta"));
    }

    @Test public void importFromConnectedService() throws Exception {
        Cloud vic = user("vic", "pw2");
        connect(vic, "dropbox");
        Activity connections = myConnections(loginToHome("vic", "pw2"));
        clickText(connections, "Dropbox");
        Activity settings = nextScreen(connections);
        click(settings, R.id.servicesettings_button);

        assertTrue(JobsDriver.await(settings::isFinishing));
        assertTrue(service(vic, "dropbox").getAsJsonArray("importedsources").size() > 0);
    }

    @Test public void disconnectService() throws Exception {
        Cloud wes = user("wes", "pw3");
        wes.upload("picture", "own.jpg", picture());
        connect(wes, "facebook");
        putOnService("facebook", "someone", "party.jpg");
        wes.call("externalservice/facebook/import", "activate", null, null);
        assertEquals("own.jpg from omh;party.jpg from facebook;", pictures(wes));
        Activity connections = myConnections(loginToHome("wes", "pw3"));
        clickText(connections, "Facebook");
        Activity connection = nextScreen(connections);
        menuItem(connection, R.id.menuid_disconnect);
        answer("Yes");

        assertTrue(JobsDriver.await(connection::isFinishing));
        assertFalse(service(wes, "facebook").get("authorized").getAsBoolean());
        // the items imported from the service are gone from the account too, the user's own stay
        assertEquals("own.jpg from omh;", pictures(wes));
    }

    /** Job 54: this build has no Dropbox key, so Dropbox is signed in to on the page the server serves. */
    @Test public void connectDropboxWithWebSignIn() throws Exception {
        Cloud xia = user("xia", "pw4");
        putOnService("dropbox", "xia.box", "hill.jpg");
        Activity connections = myConnections(loginToHome("xia", "pw4"));
        clickText(connections, "Dropbox");
        Activity settings = nextScreen(connections);
        click(settings, R.id.servicesettings_button);
        Activity signIn = nextScreen(settings);
        signIn(signIn, "xia.box");

        assertTrue(JobsDriver.await(signIn::isFinishing));
        assertTrue(service(xia, "dropbox").get("authorized").getAsBoolean());
        assertEquals("xia.box", service(xia, "dropbox").get("accountname").getAsString());
        assertEquals("hill.jpg from dropbox;", pictures(xia));
    }
}
