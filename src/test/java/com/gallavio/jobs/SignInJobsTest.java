package com.gallavio.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.facebook.accountkit.AccountKitError;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SplashScreenController;
import com.gallavio.stubs.sapiserver.SapiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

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
 * The jobs that bring a user into the app: the start, the intro, the welcome screen, logging in,
 * signing up and the OAuth2, Facebook and Account Kit sign-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Job 1: once logged in (by a user who accepted the terms before, e.g. on another device),
     * the launcher's splash screen leads straight to the home screen.
     */
    @Test public void splashOpensHomeWhenLoggedIn() throws Exception {
        server().createUser("sam", "pw1");
        sapi("sam", "pw1", "profile/properties", "set", "",
                "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
        assertEquals("AndroidMainScreen", name(loginToHome("sam", "pw1")));
        restart();
        Activity splash = show(launch());
        assertEquals("AndroidMainScreen", name(show(next(splash))));
    }

    /**
     * Job 1: the first-run microsite hands back "user:password" and the bandwidth choice; the
     * splash screen logs in with them, keeps the choice and goes on with the flow.
     */
    @Test public void micrositeCredentialsLogIn() throws Exception {
        server().createUser("mia", "pw2");
        Activity splash = launch();
        Field f = splash.getClass().getDeclaredField("splashScreenController");
        f.setAccessible(true);
        SplashScreenController controller = (SplashScreenController) f.get(splash);
        Thread page = new Thread(() -> controller.returnValues("mia:pw2", "1"));
        page.start();
        page.join();
        idle(500);
        Configuration configuration = AppInitializer.i(splash).getConfiguration();
        assertFalse(configuration.isCredentialsCheckPending());
        assertEquals(1, configuration.getBandwidthSaverStatus());
        // the screen asked for last
        assertEquals("AndroidEmailRequestScreen", name(show(next(splash))));
    }

    /** Job 2: the intro slides are shown on the first start only. */
    @Test public void introShownOnFirstStartOnly() throws Exception {
        server();
        Activity intro = show(next(launch()));
        assertEquals("AndroidIntroScreen", name(intro));
        click(intro, R.id.intro_btnnext);
        assertEquals("AndroidWelcomeScreen", name(show(next(intro))));
        restart();
        assertEquals("AndroidWelcomeScreen", name(show(next(launch()))));
    }

    /**
     * Job 3: the welcome screen leads to the login screen, which goes back to it, and to sign up,
     * which starts with the terms; declining them comes back to the welcome screen.
     */
    @Test public void welcomeLeadsToLoginAndSignUp() throws Exception {
        server();
        Activity welcome = walkTo(launch(), "AndroidWelcomeScreen", null, null);
        click(welcome, R.id.welcomescreen_btnlogin);
        Activity login = show(next(welcome));
        assertEquals("AndroidLoginScreen", name(login));
        login.onBackPressed();
        idle(500);
        welcome = show(next(login));
        assertEquals("AndroidWelcomeScreen", name(welcome));
        click(welcome, R.id.welcomescreen_btnsignup);
        Activity terms = show(next(welcome));
        assertEquals("AndroidTermsOfServiceScreen", name(terms));
        click(terms, R.id.terms_btncancel);
        assertEquals("AndroidWelcomeScreen", name(show(next(terms))));
    }

    /** Job 4: a missing password is asked for on the screen, before any login is tried. */
    @Test public void loginAsksForMissingPassword() throws Exception {
        server().createUser("lea", "pw3");
        Activity login = walkTo(launch(), "AndroidLoginScreen", null, null);
        type(login, R.id.login_username, "lea");
        click(login, R.id.login_button);
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertNull(next(login));
        assertTrue(AppInitializer.i(login).getConfiguration().isCredentialsCheckPending());
    }

    /**
     * Job 5: signing up creates the account on the server and enters it, with the terms accepted
     * before signing up stored on the server.
     */
    @Test public void signUpCreatesAccountAndEntersIt() throws Exception {
        server();
        Activity signup = toSignUp();
        type(signup, R.id.login_username, "nina");
        type(signup, R.id.login_password, "pw4");
        type(signup, R.id.login_confirm_password, "pw4");
        click(signup, R.id.login_button);
        idle(2000);
        assertEquals("AndroidEmailRequestScreen", name(show(next(signup))));
        assertEquals("nina", sapi("nina", "pw4", "profile", "get", "", null).getJSONObject("data")
                .getJSONObject("user").getJSONObject("generic").getString("userid"));
        assertTrue(sapi("nina", "pw4", "profile/properties", "get", "", null).toString()
                .contains("accepted-terms-and-conditions"));
    }

    /** Job 5: differing passwords and a user name already taken are refused on the screen. */
    @Test public void signUpRefusesDifferingPasswordsAndTakenName() throws Exception {
        server().createUser("olga", "pw5");
        Activity signup = toSignUp();
        type(signup, R.id.login_username, "olga");
        type(signup, R.id.login_password, "new1");
        type(signup, R.id.login_confirm_password, "new2");
        click(signup, R.id.login_button);
        assertNotNull(((EditText) signup.findViewById(R.id.login_confirm_password)).getError());
        type(signup, R.id.login_confirm_password, "new1");
        click(signup, R.id.login_button);
        idle(1000);
        assertTrue(toast(), toast().contains("taken"));
        assertNull(next(signup));
        // the account keeps its password
        assertEquals("olga", sapi("olga", "pw5", "profile", "get", "", null).getJSONObject("data")
                .getJSONObject("user").getJSONObject("generic").getString("userid"));
    }

    private static Activity toSignUp() throws Exception {
        Activity welcome = walkTo(launch(), "AndroidWelcomeScreen", null, null);
        click(welcome, R.id.welcomescreen_btnsignup);
        Activity terms = show(next(welcome));
        click(terms, R.id.terms_btnaccept);
        Activity signup = show(next(terms));
        assertEquals("AndroidSignupScreen", name(signup));
        return signup;
    }

    /**
     * Job 6: with OAuth2 sign-in (auth type 1) the flow opens the provider's authorization page;
     * when the provider cannot be reached the screen offers to try again from the intro; signing
     * in on the provider's page then enters the account.
     */
    @Test public void oauthSignInOpensProviderAndOffersRetryWhenUnreachable() throws Exception {
        server().createUser("ria", "pw7");
        Activity a = launch();
        Configuration configuration = AppInitializer.i(a).getConfiguration();
        configuration.setAuthType(1);
        configuration.save();
        Activity oauth = walkTo(a, "AndroidOAuth2WebViewScreen", null, null);
        assertEquals("AndroidOAuth2WebViewScreen", name(oauth));
        WebView web = oauth.findViewById(R.id.oauth2_webview);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(oauth.getString(R.string.oauth2_auth_token_uri)
                + "?response_type=code&client_id=" + oauth.getString(R.string.oauth2_client_id)));
        // the web view cannot reach the provider
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT,
                "net::ERR_CONNECTION_REFUSED", url);
        idle(500);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("net::ERR_CONNECTION_REFUSED"));
        yes();
        Activity intro = show(next(oauth));
        assertEquals("AndroidIntroScreen", name(intro));

        oauth = walkTo(intro, "AndroidOAuth2WebViewScreen", null, null);
        web = oauth.findViewById(R.id.oauth2_webview);
        // the browser posts the account's sign-in on the provider's page and follows it back to the app
        HttpURLConnection page = (HttpURLConnection) new URL(Shadows.shadowOf(web).getLastLoadedUrl()
                .replace(" ", "%20")).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write("login=ria&password=pw7".getBytes("UTF-8"));
        String back = page.getHeaderField("Location");
        assertTrue(back, back.startsWith(oauth.getString(R.string.oauth2_redirect_uri) + "?code="));
        web.loadUrl(back);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, back);
        idle(3000);
        assertFalse(configuration.isCredentialsCheckPending());
        assertEquals("AndroidEmailRequestScreen", name(show(next(oauth))));
    }

    /**
     * Job 7: the native sign-in screen offers Facebook and Account Kit; Facebook's login activity
     * is asked for, and when Account Kit cannot reach its servers its error is shown; a code the
     * server knows for an account then signs that account in.
     */
    @Test public void facebookAndAccountKitSignInShowTheirFailure() throws Exception {
        server().createUser("kai", "pw8");
        sapi("kai", "pw8", "credential/accountkit", "save", "", "{\"data\":{\"code\":\"ak-kai\"}}");
        // as Android does at the start of the process: the SDKs' init providers of the manifest
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
        Robolectric.setupContentProvider(com.facebook.accountkit.internal.AccountKitInitProvider.class);
        Activity splash = launch();
        // the native sign-in screen is the one of OAuth2 sign-in (auth type 1)
        AppInitializer.i(splash).getConfiguration().setAuthType(1);
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.OAUTH2_NATIVE_SCREEN_ID);
        idle(500);
        Activity screen = show(next(splash));
        assertEquals("Oauth2NativeLoginScreen", name(screen));

        click(screen, R.id.facebook_login_button);
        ShadowActivity.IntentForResult facebook = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());

        click(screen, R.id.btnAccountkit);
        ShadowActivity.IntentForResult accountKit = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.facebook.accountkit.ui.AccountKitActivity", accountKit.intent.getComponent().getClassName());
        AccountKitError error = new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR);
        Constructor<?> result = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructors()[0];
        result.setAccessible(true);
        Intent data = new Intent().putExtra("account_kit_log_in_result",
                (Parcelable) result.newInstance(null, null, null, 0L, error, false));
        Shadows.shadowOf(screen).receiveResult(accountKit.intent, Activity.RESULT_OK, data);
        idle(500);
        assertEquals(AccountKitError.Type.NETWORK_CONNECTION_ERROR.getMessage(), toast());
        assertFalse(screen.isFinishing());

        // a code the server knows for an account signs that account in
        click(screen, R.id.btnAccountkit);
        accountKit = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        data = new Intent().putExtra("account_kit_log_in_result",
                (Parcelable) result.newInstance(null, "ak-kai", null, 0L, null, false));
        Shadows.shadowOf(screen).receiveResult(accountKit.intent, Activity.RESULT_OK, data);
        idle(3000);
        assertFalse(AppInitializer.i(screen).getConfiguration().isCredentialsCheckPending());
        assertEquals("AndroidEmailRequestScreen", name(show(next(screen))));
    }
}
