package com.gallavio.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.androidsync.R;
import com.gallavio.stubs.sapiserver.SapiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the program as a user would under Robolectric: the SAPI stand-in on this machine, the
 * launcher activity, and the activities each screen starts.
 */
public class AppDriver {
    private static SapiServer server;

    /**
     * Starts the SAPI stand-in once, on the port of the app's own settings, and forgets the app of
     * the previous test.
     */
    public static SapiServer server() throws Exception {
        if (server == null) {
            String port = RuntimeEnvironment.getApplication().getString(R.string.app_server_port);
            server = new SapiServer(Integer.parseInt(port));
            server.start();
        }
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /** Runs the main looper and lets background threads work for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher activity as Android would. */
    public static Activity launch() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get();
        idle(1500);
        return splash;
    }

    /** Starts the activity that the given one asked for last, or returns null if none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        }
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle(500);
        return a;
    }

    /** Clicks the view with the given id. */
    public static void click(Activity a, int id) throws InterruptedException {
        View v = a.findViewById(id);
        v.performClick();
        idle(1000);
    }

    /** The texts of the visible text views of the activity, in layout order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Types the text into the edit field with the given id. */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Walks from the launcher through the first-run and login flow as a user would, logging in with
     * the given account, and returns the last screen reached (the home screen when all went well).
     */
    public static Activity loginToHome(String user, String password) throws Exception {
        Activity a = show(launch());
        int tries = 0;
        for (int step = 0; step < 30; step++) {
            if (a.getClass().getSimpleName().equals("AndroidMainScreen")) {
                return a;
            }
            Activity n = next(a);
            if (n == null) {
                String name = a.getClass().getSimpleName();
                if (name.equals("AndroidIntroScreen") || name.equals("AndroidSetupScreen")) {
                    click(a, R.id.intro_btnnext);
                } else if (name.equals("AndroidWelcomeScreen")) {
                    click(a, R.id.welcomescreen_btnlogin);
                } else if (name.equals("AndroidLoginScreen")) {
                    type(a, R.id.login_username, user);
                    type(a, R.id.login_password, password);
                    click(a, R.id.login_button);
                    idle(2000);
                } else if (name.equals("AndroidEmailRequestScreen")) {
                    type(a, R.id.emailrequestscreen_lblemail, user + "@example.com");
                    click(a, R.id.emailrequestscreen_btncontinue);
                } else if (name.equals("AndroidChooseSubscriptionScreen")) {
                    click(a, R.id.choosesubscription_btncontinue);
                } else if (name.equals("AndroidTermsOfServiceScreen")) {
                    click(a, R.id.terms_btnaccept);
                } else {
                    return a;
                }
                n = next(a);
                if (n == null) {
                    if (++tries == 4) {
                        return a;
                    }
                    continue;
                }
            }
            tries = 0;
            a = show(n);
        }
        return a;
    }

    /** Prints the screen's class and texts. */
    public static Activity show(Activity a) {
        System.out.println("[screen] " + a.getClass().getSimpleName() + ": " + texts(a));
        return a;
    }
}
