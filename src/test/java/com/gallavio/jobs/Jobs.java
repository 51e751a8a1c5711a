package com.gallavio.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.gallavio.android.AppDriver;
import com.gallavio.android.activities.AndroidSplashScreen;

import com.gallavio.stubs.sapiserver.SapiServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.TestRule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import static com.gallavio.android.AppDriver.idle;

/**
 * What the sharing, family and services job tests need beyond AppDriver: the services the app
 * starts (Android runs them, Robolectric only records them), and finding views by their text.
 */
public class Jobs {

    private static SapiServer sapi;

    /** The SAPI stand-in (started by {@link #fresh()}). */
    public static SapiServer sapi() {
        return sapi;
    }

    /**
     * Starts the SAPI stand-in, which forgets what the program of an earlier test in the same JVM
     * left in static fields, as a new process would. Call before the program starts.
     */
    public static void fresh() throws Exception {
        sapi = AppDriver.server();
        opened.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Opened());
    }

    /** The activities the program opened in this test, oldest first. */
    private static final List<Activity> opened = new ArrayList<Activity>();

    /** Keeps the activities the program opens. */
    private static class Opened implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle state) {
            opened.add(a);
        }
        @Override public void onActivityDestroyed(Activity a) {
            opened.remove(a);
        }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
    }

    /** The user leaves the screen for another app's and comes back to it. */
    public static void leaveAndComeBack(Activity a) throws InterruptedException {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(a);
        android.callActivityOnResume(a);
        idle(1000);
    }

    /**
     * Closes the screens the program still has open, newest first, as when the user leaves the
     * app, so that they stop listening to the program (whose threads outlive the test).
     */
    public static void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity a = opened.get(i);
            try {
                Instrumentation android = InstrumentationRegistry.getInstrumentation();
                a.finish();
                if (!a.isDestroyed()) {
                    android.callActivityOnPause(a);
                    android.callActivityOnStop(a);
                    android.callActivityOnDestroy(a);
                }
            } catch (RuntimeException e) {
                // a screen that cannot close properly stays as it is
            }
        }
        opened.clear();
        ShadowLooper.idleMainLooper();
    }

    /** Prints the program's own log (when a test fails, it tells why). */
    public static final TestRule PRINT_LOG_ON_FAILURE = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            try {
                File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/synclog.txt");
                System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
            } catch (Exception ignored) {
                // no log to print
            }
        }
    };

    /** Runs the services the app asked Android to start, as Android would, then lets them work. */
    @SuppressWarnings("unchecked")
    public static void runServices(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        idle(millis);
    }

    /** Waits a few seconds for the screen the activity starts next, and starts it. */
    public static Activity nextScreen(Activity from) throws Exception {
        for (int i = 0; i < 10; i++) {
            Activity next = AppDriver.next(from);
            if (next != null) {
                return AppDriver.show(next);
            }
            idle(500);
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
    }

    /** Opens a link with the app (a VIEW intent to its launcher activity), as Android would. */
    public static Activity open(String link) throws Exception {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the program asked to start before the link was opened is behind it
        }
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        Activity splash = Robolectric.buildActivity(AndroidSplashScreen.class, view).setup().get();
        idle(1500);
        return splash;
    }

    /**
     * Makes an account that has a first name and has accepted the terms, so the app asks for
     * neither ("introduce yourself", terms screen).
     */
    public static Cloud user(String user, String password) throws Exception {
        sapi.createUser(user, password);
        Cloud cloud = Cloud.login(user, password);
        cloud.call("profile/generic", "update", null,
                "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"" + user + "\"}}}}");
        cloud.call("profile/properties", "set", null,
                "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
        return cloud;
    }

    /** The last activity the program asked to start with this action, or null. */
    public static Intent started(String action) {
        Intent found = null;
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** A small JPEG picture. */
    public static byte[] picture() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Long-presses the first item of the list with the given id, which starts selection mode. */
    public static void select(Activity a, int listId) throws InterruptedException {
        RecyclerView list = shownList(a.getWindow().getDecorView(), listId);
        list.getChildAt(0).performLongClick();
        idle(500);
    }

    /** The shown list with this id that has rows (tabs keep the lists of the others). */
    private static RecyclerView shownList(View root, int listId) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == listId && root instanceof RecyclerView && ((RecyclerView) root).getChildCount() > 0) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView found = shownList(g.getChildAt(i), listId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses the list row that shows this text, which starts selection mode. */
    public static void select(Activity a, String rowText) throws InterruptedException {
        View row = withText(a.getWindow().getDecorView(), rowText);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle(500);
    }

    /** Chooses the item of the selection mode's menu (or of one of its submenus). */
    public static void actionItem(Activity a, int itemId) throws InterruptedException {
        ActionMenuView menu = firstMenu(find(a.getWindow().getDecorView(), ActionBarContextView.class));
        menu.getMenu().performIdentifierAction(itemId, 0);
        idle(1000);
    }

    /** Answers the dialog shown last by pressing its button with this text. */
    public static void answer(String button) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = withText(dialog.getWindow().getDecorView(), button);
        if (v == null) {
            throw new AssertionError("The dialog has no button \"" + button + "\"");
        }
        v.performClick();
        idle(1000);
    }

    /** Chooses the item of the menu of the list row that shows this text. */
    public static void rowItem(Activity a, String rowText, int itemId) throws InterruptedException {
        View row = withText(a.getWindow().getDecorView(), rowText);
        while (find(row, ActionMenuView.class) == null) {
            row = (View) row.getParent();
        }
        find(row, ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0);
        idle(1000);
    }

    /** Chooses the item of the side menu of the home screen. */
    public static void sideMenuItem(Activity home, int itemId) throws InterruptedException {
        NavigationView navigation = home.findViewById(com.gallavio.androidsync.R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle(1000);
    }

    /** Chooses the item of the screen's options menu (or of one of its submenus). */
    public static void menuItem(Activity a, int itemId) throws InterruptedException {
        ActionMenuView menu = firstMenu(find(a.getWindow().getDecorView(), Toolbar.class));
        menu.getMenu().performIdentifierAction(itemId, 0);
        idle(1000);
    }

    private static ActionMenuView firstMenu(View root) {
        return find(root, ActionMenuView.class);
    }

    /** The first visible view of the class in the tree, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> cls) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (cls.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible view showing exactly this text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the visible view showing this text (or its nearest clickable parent, or its list row). */
    public static void clickText(Activity a, String text) throws InterruptedException {
        View v = withText(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle(1000);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        idle(1000);
    }
}
