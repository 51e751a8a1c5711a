package com.gallavio.jobs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.stubs.sapiserver.SapiServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.gallavio.android.AppDriver.*;

/**
 * What the job tests of items, albums and highlights share: pictures put on the server, the
 * services the app starts run as Android would run them, and views looked up in the screens.
 */
public class JobsDriver {

    /** A small JPEG picture. */
    public static byte[] jpeg(int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb * 4000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static int pictures;
    private static int accounts;
    private static SapiServer stub;

    /** A user name not used before in this run: each test has an account of its own. */
    public static String newAccountName() {
        return "user" + (++accounts);
    }

    /**
     * A client of the SAPI stand-in logged in as the user, as another device would be. (Unlike
     * AppDriver.server(), it leaves the running program alone.)
     */
    public static ServerClient client(String user, String password) throws Exception {
        return new ServerClient(stub(), user, password);
    }

    /** The SAPI stand-in (started by AppDriver.server() for the test). */
    public static SapiServer stub() throws Exception {
        if (stub == null) {
            stub = server();
        }
        return stub;
    }

    /**
     * Makes the user (once), puts new pictures on the server, newer than all before, and answers
     * their ids, the newest first: they are the first ones of the gallery after the next sync.
     * The newest is the last made, numbered lastPicture().
     * Picture n of the run is named "pic<n>.jpg" and has the content jpeg(n).
     */
    public static List<String> newPictures(String user, String password, int count) throws Exception {
        stub = server();
        stub.createUser(user, password);
        ServerClient client = new ServerClient(stub, user, password);
        List<String> ids = new ArrayList<String>();
        long now = System.currentTimeMillis();
        for (int i = count - 1; i >= 0; i--) {
            int n = ++pictures;
            ids.add(0, client.upload("picture", "pic" + n + ".jpg", jpeg(n), now - i * 1000L));
        }
        return ids;
    }

    /** The number of the last picture made by newPictures. */
    public static int lastPicture() {
        return pictures;
    }

    /** Prints the app's own log (its synclog file) when a test fails, at trace level. */
    public static class LogOnFailure extends org.junit.rules.TestWatcher {
        @Override
        protected void starting(org.junit.runner.Description description) {
            com.gallavio.util.Log.lockLogLevel(com.gallavio.util.Log.TRACE);
        }

        @Override
        protected void failed(Throwable e, org.junit.runner.Description description) {
            java.io.File log = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                    "logs/synclog.txt");
            try {
                System.out.println(new String(java.nio.file.Files.readAllBytes(log.toPath())));
            } catch (java.io.IOException ignored) {
                System.out.println("[no app log at " + log + "]");
            }
        }
    }

    /** A condition a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the app work until the condition holds, for at most ten seconds; answers whether it held. */
    public static boolean await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(100);
        }
        return true;
    }

    /** Runs the services the app has started since the last call, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runServices(Context context) throws Exception {
        Intent intent;
        while ((intent = Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Starts the program from its launcher to the home screen (logging in when the app is not
     * logged in yet) and lets the sync the home screen starts bring the server's items.
     */
    public static Activity home(String user, String password) throws Exception {
        forgetSingletons();
        // again right before the start: a thread left by the previous test's program may have
        // made the program's singletons anew meanwhile, for that program's context
        server();
        Activity home = loginToHome(user, password);
        runServices(home);
        idle(3000);
        return home;
    }

    /**
     * Chooses the menu entry with the given id, shown or in the overflow, of the first visible
     * menu bar of the activity that has it (the selection bar before the tool bars), as a tap on
     * it would, and lets the app work for a second.
     */
    public static void menu(Activity a, int id) throws InterruptedException {
        for (android.support.v7.widget.ActionMenuView bar : views(a, android.support.v7.widget.ActionMenuView.class)) {
            if (bar.getMenu().findItem(id) != null) {
                bar.getMenu().performIdentifierAction(id, 0);
                idle(1000);
                return;
            }
        }
        throw new AssertionError("No menu entry " + a.getResources().getResourceEntryName(id));
    }

    /** The visible entries (id name: title) of the menu bars of the activity, for looking around. */
    public static List<String> menuEntries(Activity a) {
        List<String> out = new ArrayList<String>();
        for (android.support.v7.widget.ActionMenuView bar : views(a, android.support.v7.widget.ActionMenuView.class)) {
            android.view.Menu m = bar.getMenu();
            for (int i = 0; i < m.size(); i++) {
                if (m.getItem(i).isVisible()) {
                    out.add((m.getItem(i).getItemId() > 0 ? a.getResources().getResourceEntryName(m.getItem(i).getItemId()) : "?")
                            + ": " + m.getItem(i).getTitle());
                }
            }
        }
        return out;
    }

    /** The thumbnail shown for the item with the server id (a picture of the gallery) in the activity. */
    public static com.gallavio.android.mediatype.picture.PictureThumbnailView thumbnail(Activity a, String id) {
        com.gallavio.storage.Table table = com.gallavio.client.controller.Controller.getInstance()
                .getRefreshablePluginManager().getRefreshablePlugin(com.gallavio.client.refreshable.RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        for (com.gallavio.android.mediatype.picture.PictureThumbnailView t
                : views(a, com.gallavio.android.mediatype.picture.PictureThumbnailView.class)) {
            if (id.equals(com.gallavio.client.source.metadata.MediaMetadataUtils.getGuidFromLuid(t.getItemId(), table))) {
                return t;
            }
        }
        throw new AssertionError("No thumbnail of " + id);
    }

    /** Long-presses the first picture of the gallery, which starts the selection, and taps the others. */
    public static void selectPictures(Activity home, int count) throws InterruptedException {
        List<com.gallavio.android.mediatype.picture.PictureThumbnailView> thumbs =
                views(home, com.gallavio.android.mediatype.picture.PictureThumbnailView.class);
        thumbs.get(0).performLongClick();
        for (int i = 1; i < count; i++) {
            thumbs.get(i).performClick();
        }
        idle(500);
    }

    /**
     * Starts the activity of the app that Android picks for the intent another app sends, as
     * the manifest declares it, with storage access granted earlier by the user.
     */
    @SuppressWarnings("unchecked")
    public static Activity startFromOtherApp(Context context, Intent intent) throws Exception {
        Shadows.shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("No activity for " + intent);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent)
                .setup().get();
        idle(1000);
        return a;
    }

    private static Intent forResult;

    /**
     * Starts the activity the given one asked for last with startActivityForResult (answering
     * null if none), as Android would.
     */
    @SuppressWarnings("unchecked")
    public static Activity nextForResult(Activity from) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        forResult = null;
        while ((started = Shadows.shadowOf(from).getNextStartedActivityForResult()) != null) {
            // plain startActivity calls are listed too, with request code -1
            if (started.requestCode >= 0 && started.intent.getComponent() != null) {
                forResult = started.intent;
            }
        }
        if (forResult == null) {
            return null;
        }
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                forResult.getComponent().getClassName()), forResult).setup().get();
        idle(500);
        return a;
    }

    /** Hands the result the finished activity set to the activity that started it (nextForResult). */
    public static void returnResult(Activity caller, Activity finished) throws InterruptedException {
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(finished);
        Shadows.shadowOf(caller).receiveResult(forResult, shadow.getResultCode(), shadow.getResultIntent());
        idle(1000);
    }

    /** Taps the view showing the text (or its nearest clickable parent) in the dialog shown last. */
    public static void tapInDialog(String text) throws InterruptedException {
        tapText(dialog().getWindow().getDecorView(), text);
    }

    /** Taps the view showing the text (or its nearest clickable parent) in the activity. */
    public static void tapText(Activity a, String text) throws InterruptedException {
        tapText(a.getWindow().getDecorView(), text);
    }

    private static void tapText(View root, String text) throws InterruptedException {
        for (android.widget.TextView t : views(root, android.widget.TextView.class)) {
            if (text.contentEquals(t.getText())) {
                View v = t;
                while (!v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                idle(1000);
                return;
            }
        }
        throw new AssertionError("No " + text + " shown");
    }

    /** Types the text into the edit field of the dialog shown last. */
    public static void typeInDialog(String text) {
        views(dialog().getWindow().getDecorView(), android.widget.EditText.class).get(0).setText(text);
    }

    /** The dialog shown last, if still showing, or null. */
    public static android.app.Dialog dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void answer(int which) throws InterruptedException {
        android.app.Dialog d = dialog();
        if (d == null) {
            throw new AssertionError("No dialog");
        }
        android.widget.Button b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle(1000);
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<String>();
        for (android.widget.TextView t : views(dialog().getWindow().getDecorView(), android.widget.TextView.class)) {
            if (t.getText().length() > 0) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /**
     * Empties the program's singletons that AppDriver.server() leaves (they hold the tables,
     * server handlers or context of the previous test's program): a new test is a new process.
     */
    private static void forgetSingletons() throws Exception {
        Class<?>[] classes = {com.gallavio.android.cast.chromecast.ChromecastController.class,
                com.gallavio.util.ConnectionManager.class, com.gallavio.android.ColorFilters.class,
                android.support.v7.media.MediaRouter.class};
        for (Class<?> cls : classes) {
            java.lang.reflect.Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // the platform factory stays, with the cast controller it handed out first
        java.lang.reflect.Field factory = com.gallavio.platform.PlatformFactory.class.getDeclaredField("instance");
        factory.setAccessible(true);
        if (factory.get(null) != null) {
            java.lang.reflect.Field cast = factory.get(null).getClass().getDeclaredField("castController");
            cast.setAccessible(true);
            cast.set(factory.get(null), null);
        }
    }

    /** The visible views of the given class under the root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<T>();
        collect(root, cls, out);
        return out;
    }

    /** The visible views of the given class in the activity, in layout order. */
    public static <T extends View> List<T> views(Activity a, Class<T> cls) {
        return views(a.getWindow().getDecorView(), cls);
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    /** Prints the visible view tree of the activity (class, id, text, size). */
    public static void dump(Activity a) {
        dump(a.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println("[v] " + indent + v.getClass().getSimpleName() + " " + id + text
                + (v.isClickable() ? " C" : "") + (v.isLongClickable() ? " L" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
