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
        // A new test is a new process for the program: its singletons start empty.
        stopEarlierRefresh();
        forget(AppInitializer.class, "instance");
        forgetEarlierProgram();
        forget(com.gallavio.util.bus.Bus.class, "instance");
        forget(com.gallavio.platform.storage.DatabaseHelper.class, "instances");
        forget(com.gallavio.platform.timer.AndroidTimerHandler.class, "instance");
        forget(com.gallavio.client.controller.Controller.class, "globalProperties");
        forget(com.gallavio.sapisync.sapi.SapiHandler.class, "sessionId");
        forget(com.gallavio.sapisync.sapi.SapiHandler.class, "validationKey");
        forget(com.gallavio.sapisync.sapi.SapiStore.class, "instance");
        forget(com.gallavio.dal.NewHighlightsRepository.class, "instance");
        forget(com.gallavio.dal.CoverRepository.class, "instance");
        forget(com.gallavio.dal.UserFeatureRepository.class, "instance");
        forget(com.gallavio.dal.FaceFeatureRepository.class, "instance");
        forget(com.gallavio.dal.LabelUsersRepository.class, "instance");
        forget(com.gallavio.client.controller.FamilyHelper.class, "instance");
        return server;
    }

    /**
     * Cancels the refresh that the earlier test's program may still run, and lets it end: its syncs
     * log its user in, and the session that every call of the program shares would then be that
     * user's in this test.
     */
    private static void stopEarlierRefresh() throws Exception {
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppInitializer earlier = (AppInitializer) instance.get(null);
        if (earlier == null || earlier.getController() == null) {
            return;
        }
        com.gallavio.client.controller.RefreshTrigger refresh = earlier.getController().getRefreshTrigger();
        if (refresh.isRefreshInProgress()) {
            refresh.cancelRefresh();
            for (int i = 0; i < 100 && refresh.isRefreshInProgress(); i++) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Forgets the platform environment (and the initializer) while they are bound to the application
     * of an earlier test's program: a thread of that program that asks for the controller then
     * cannot make one for its application, which the next program would take for its own.
     */
    private static void forgetEarlierProgram() throws Exception {
        Field instance = com.gallavio.platform.PlatformEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object environment = instance.get(null);
        if (environment != null) {
            Field context = environment.getClass().getDeclaredField("appContext");
            context.setAccessible(true);
            if (context.get(environment) != RuntimeEnvironment.getApplication()) {
                instance.set(null, null);
                forget(AppInitializer.class, "instance");
            }
        }
    }

    private static void forget(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof java.util.Map) {
            ((java.util.Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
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
        forgetEarlierProgram();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity a = show(Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get());
        Intent started = awaitStarted(a, 20000);
        for (int step = 0; step < 30 && started != null; step++) {
            a = show(build(started));
            idle(300);
            started = null;
            String name = a.getClass().getSimpleName();
            if (name.equals("AndroidIntroScreen") || name.equals("AndroidSetupScreen")) {
                for (int page = 0; page < 5 && started == null; page++) {
                    a.findViewById(R.id.intro_btnnext).performClick();
                    started = awaitStarted(a, 1500);
                }
            } else if (name.equals("AndroidWelcomeScreen")) {
                a.findViewById(R.id.welcomescreen_btnlogin).performClick();
            } else if (name.equals("AndroidLoginScreen")) {
                type(a, R.id.login_username, user);
                type(a, R.id.login_password, password);
                a.findViewById(R.id.login_button).performClick();
            } else if (name.equals("AndroidEmailRequestScreen")) {
                type(a, R.id.emailrequestscreen_lblemail, user + "@example.com");
                a.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
            } else if (name.equals("AndroidChooseSubscriptionScreen")) {
                awaitView(a, R.id.choosesubscription_btncontinue, 5000).performClick();
            } else if (name.equals("AndroidTermsOfServiceScreen")) {
                a.findViewById(R.id.terms_btnaccept).performClick();
            } else {
                break;
            }
            if (started == null) {
                started = awaitStarted(a, 8000);
            }
        }
        idle(500);
        return a;
    }

    /** Waits until the program starts another activity, and returns the intent of the last one started. */
    private static Intent awaitStarted(Activity from, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            // The screen on top is the one started last.
            Intent last = null;
            for (Intent i = Shadows.shadowOf(from).getNextStartedActivity(); i != null;
                    i = Shadows.shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null) {
                    last = i;
                }
            }
            if (last != null || System.currentTimeMillis() >= end) {
                return last;
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the view with the given id is shown. */
    private static View awaitView(Activity a, int id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        View v = a.findViewById(id);
        while ((v == null || !v.isShown()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            v = a.findViewById(id);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Prints the screen's class and texts. */
    public static Activity show(Activity a) {
        System.out.println("[screen] " + a.getClass().getSimpleName() + ": " + texts(a));
        return a;
    }
}
