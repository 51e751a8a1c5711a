package com.gallavio.jobs;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gallavio.android.AppDriver;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * What the phone-data, push and settings job tests do on top of AppDriver: the side menu of the
 * home screen, rows found by their text, activities started for a result, and the app's own log.
 */
public class PhoneJobsDriver {

    /** Chooses the entry of the home screen's side menu and returns the screen it opens. */
    public static Activity sideMenu(Activity home, int itemId) throws Exception {
        NavigationView nav = home.findViewById(R.id.main_navigation);
        nav.getMenu().performIdentifierAction(itemId, 0);
        AppDriver.idle(500);
        return AppDriver.show(AppDriver.next(home));
    }

    /** The visible view showing exactly the text, or null. */
    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row (the clickable view, or the list item) showing the text. */
    public static void clickText(Activity a, String text) throws Exception {
        View v = findText(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("No \"" + text + "\" on " + a.getClass().getSimpleName() + ": " + AppDriver.texts(a));
        }
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        AppDriver.idle(500);
    }

    /** The first visible view of the class in the activity, or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Starts the activity the given one asked for last, keeping the intent, so that its result
     * can be handed back with {@link #returnResult}.
     */
    @SuppressWarnings("unchecked")
    public static Activity nextForResult(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).peekNextStartedActivityForResult().intent;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        AppDriver.idle(500);
        return AppDriver.show(a);
    }

    /** Hands the result the finished activity set back to the one that started it. */
    public static void returnResult(Activity from, Activity finished) throws Exception {
        Intent started = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(from).receiveResult(started, Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        AppDriver.idle(500);
    }

    /**
     * Answers the permission dialog the activity opened last, as the user would: the permissions
     * asked are granted or denied, and the activity gets the result.
     */
    public static void answerPermissions(Activity a, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("No permission asked by " + a.getClass().getSimpleName());
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            Shadows.shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Shadows.shadowOf(a.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppDriver.idle(500);
    }

    /**
     * Runs the services the app asked to start, as Android would, then lets them work for the
     * given time.
     */
    @SuppressWarnings("unchecked")
    public static int runServices(long millis) throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        for (Intent intent; (intent = app.getNextStartedService()) != null; count++) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, count);
        }
        AppDriver.idle(millis);
        return count;
    }

    /**
     * Waits, running the services the app starts, until no sync runs (at most 15 s): a sync
     * asked for while one runs is dropped, as the user who waits for the first sync to end
     * does not see.
     */
    public static void waitForSyncs() throws Exception {
        for (int i = 0; i < 30 && Controller.getInstance().getRefreshTrigger().isRefreshInProgress(); i++) {
            runServices(500);
        }
    }

    /** The app's own log (synclog.txt), for failure messages. */
    public static String appLog() {
        try {
            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/synclog.txt");
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "(no log: " + e + ")";
        }
    }
}
