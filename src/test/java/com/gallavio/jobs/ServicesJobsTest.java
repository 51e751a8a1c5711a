package com.gallavio.jobs;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.core.android.AuthActivity;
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

    /** Opens My connections from the side menu of the home screen. */
    private static Activity myConnections(Activity home) throws Exception {
        sideMenuItem(home, R.id.menuid_mainscreen_my_connections);
        return nextScreen(home);
    }

    /** Jobs 54 and 55: signing in on the service's page connects it, and its items are imported. */
    @Test public void connectServiceWithWebSignIn() throws Exception {
        Cloud uma = user("uma", "pw1");
        // a picture that uma keeps on Instagram
        HttpURLConnection upload = (HttpURLConnection) new URL(sapi().getBaseUrl()
                + "/externalservice/instagram/media?accountname=uma.insta&name=sea.jpg").openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(picture());
        assertEquals(200, upload.getResponseCode());
        Activity home = loginToHome("uma", "pw1");
        Activity connections = myConnections(home);
        clickText(connections, "Instagram");
        Activity settings = nextScreen(connections);
        click(settings, R.id.servicesettings_button);
        Activity signIn = nextScreen(settings);
        idle(1000);

        WebView web = signIn.findViewById(R.id.serviceauthenticator_weburl);
        String authUrl = Shadows.shadowOf(web).getLastLoadedUrl();
        assertEquals(service(uma, "instagram").get("authurl").getAsString(), authUrl);
        // the browser, with the session the app set as its cookie, signs in on the page and
        // follows where it sends it
        HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(authUrl));
        page.setDoOutput(true);
        page.getOutputStream().write("accountname=uma.insta".getBytes("UTF-8"));
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page.getHeaderField("Location"), null);

        assertTrue(JobsDriver.await(signIn::isFinishing));
        assertTrue(service(uma, "instagram").get("authorized").getAsBoolean());
        JsonObject picture = uma.call("media/picture", "get", null, null).getAsJsonObject("data")
                .getAsJsonArray("pictures").get(0).getAsJsonObject();
        assertEquals("sea.jpg", picture.get("name").getAsString());
        assertEquals("instagram", picture.getAsJsonObject("origin").get("name").getAsString());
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
        connect(wes, "facebook");
        wes.call("externalservice/facebook/import", "activate", null, null);
        Activity connections = myConnections(loginToHome("wes", "pw3"));
        clickText(connections, "Facebook");
        Activity connection = nextScreen(connections);
        menuItem(connection, R.id.menuid_disconnect);
        answer("Yes");

        assertTrue(JobsDriver.await(connection::isFinishing));
        assertFalse(service(wes, "facebook").get("authorized").getAsBoolean());
    }

    @Test public void leaveDropboxSignInWithoutSigningIn() throws Exception {
        Cloud xia = user("xia", "pw4");
        Activity connections = myConnections(loginToHome("xia", "pw4"));
        clickText(connections, "Dropbox");
        Activity settings = nextScreen(connections);
        click(settings, R.id.servicesettings_button);
        Activity signIn = nextScreen(settings);

        Intent dropbox = Shadows.shadowOf(signIn).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), dropbox.getComponent().getClassName());
        // the user comes back from the service's sign-in without having signed in
        leaveAndComeBack(signIn);

        assertTrue(signIn.isFinishing());
        assertFalse(service(xia, "dropbox").get("authorized").getAsBoolean());
    }
}
