package com.gallavio.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.android.AppDriver;
import com.gallavio.androidsync.R;
import com.gallavio.stubs.sapiserver.SapiServer;
import com.gallavio.util.bus.Bus;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the account jobs' tests need beyond AppDriver: the dialogs and messages the screens show,
 * and answering them as a user would.
 */
public class AccountDriver {

    /** The program's process-wide objects (class, static field) that keep tables of its database. */
    private static final Object[][] SINGLETONS = {
            {com.gallavio.sapisync.sapi.SapiStore.class, "instance"},
            {com.gallavio.dal.NewHighlightsRepository.class, "instance"},
            {com.gallavio.dal.CoverRepository.class, "instance"},
            {com.gallavio.dal.UserFeatureRepository.class, "instance"},
            {com.gallavio.dal.FaceFeatureRepository.class, "instance"},
            {com.gallavio.dal.LabelUsersRepository.class, "instance"},
            {com.gallavio.client.controller.FamilyHelper.class, "instance"}};

    /** What a restart of the program's process forgets besides them (the database stays). */
    private static final Object[][] PROCESS = {
            {com.gallavio.android.AppInitializer.class, "instance"},
            {Bus.class, "instance"},
            {com.gallavio.platform.timer.AndroidTimerHandler.class, "instance"},
            {com.gallavio.client.controller.Controller.class, "globalProperties"},
            {com.gallavio.sapisync.sapi.SapiHandler.class, "sessionId"},
            {com.gallavio.sapisync.sapi.SapiHandler.class, "validationKey"}};

    /**
     * The SAPI stand-in (AppDriver.server()) for a program that starts as newly installed.
     */
    public static SapiServer server() throws Exception {
        return AppDriver.server();
    }

    /**
     * Ends the program's process, as Android may at any time: on the next launch it starts anew
     * from what it stored.
     */
    public static void restart() throws Exception {
        forget(PROCESS);
        forget(SINGLETONS);
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the ended process asked for are not shown
        }
    }

    private static void forget(Object[][] fields) throws Exception {
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof java.util.Map) {
                ((java.util.Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    /** Opens the account screen from the header of the home screen's side menu. */
    public static Activity account(Activity home) throws Exception {
        android.support.design.widget.NavigationView nav = home.findViewById(R.id.main_navigation);
        nav.getHeaderView(0).findViewById(R.id.account_item_container).performClick();
        AppDriver.idle(500);
        return AppDriver.show(AppDriver.next(home));
    }

    /** Logs out from the account screen's menu, answering yes, and returns the screen shown next. */
    public static Activity logout(Activity account) throws Exception {
        org.robolectric.Shadows.shadowOf(account).clickMenuItem(R.id.menu_account_profile_logout);
        yes();
        return AppDriver.show(AppDriver.next(account));
    }

    /** The class name of the activity, or null. */
    public static String name(Activity a) {
        return a != null ? a.getClass().getSimpleName() : null;
    }

    /**
     * Calls the stand-in as another client of the account would (e.g. the web site), and returns
     * its JSON reply.
     */
    public static JSONObject sapi(String user, String password, String name, String action, String params,
            String body) throws Exception {
        HttpURLConnection c = open(user, password, name, action, params);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new JSONObject(read(c));
    }

    /** The raw reply of a call to the stand-in, made as another client of the account would. */
    public static byte[] download(String user, String password, String name, String action) throws Exception {
        return open(user, password, name, action, "").getInputStream().readAllBytes();
    }

    /**
     * Uploads a picture to the account as another client of it would, and returns its id.
     */
    public static String upload(String user, String password, String name, byte[] content) throws Exception {
        String boundary = "----test" + System.nanoTime();
        java.io.ByteArrayOutputStream form = new java.io.ByteArrayOutputStream();
        form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n{\"data\":{\"name\":\""
                + name + "\",\"size\":" + content.length + "}}\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"" + name
                + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        form.write(content);
        form.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        HttpURLConnection c = open(user, password, "upload", "save", "");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.getOutputStream().write(form.toByteArray());
        return new JSONObject(read(c)).getString("id");
    }

    private static HttpURLConnection open(String user, String password, String name, String action, String params)
            throws Exception {
        String base = "http://localhost:" + RuntimeEnvironment.getApplication().getString(R.string.app_server_port);
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/sapi/login?action=login&login="
                + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
        login.setRequestMethod("POST");
        JSONObject session = new JSONObject(read(login)).getJSONObject("data");
        return (HttpURLConnection) new URL(base + "/sapi/" + name + "?action=" + action + params
                + "&validationkey=" + session.getString("validationkey")).openConnection();
    }

    /**
     * Answers the storage permission request of the activity as a user granting it would.
     */
    public static void grantStorage(Activity a) throws InterruptedException {
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        org.robolectric.Shadows.shadowOf(a.getApplication()).grantPermissions(permissions);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                org.robolectric.Shadows.shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request != null ? request.requestCode : 0, permissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED,
                        android.content.pm.PackageManager.PERMISSION_GRANTED});
        AppDriver.idle(1000);
    }

    /**
     * Runs the services the program asked Android to start (e.g. the auto-sync service), as
     * Android would, and lets them work for about the given time.
     */
    @SuppressWarnings("unchecked")
    public static void runServices(long millis) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends android.app.Service> cls =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        AppDriver.idle(millis);
    }

    private static String read(HttpURLConnection c) throws Exception {
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    /**
     * Walks the first-run flow from the given screen as AppDriver.loginToHome does, and stops at
     * the first screen of the given class name (or where the walk cannot go on).
     */
    public static Activity walkTo(Activity a, String screen, String user, String password) throws Exception {
        int tries = 0;
        for (int step = 0; step < 30 && !a.getClass().getSimpleName().equals(screen); step++) {
            Activity n = AppDriver.next(a);
            if (n == null) {
                String name = a.getClass().getSimpleName();
                if (name.equals("AndroidIntroScreen") || name.equals("AndroidSetupScreen")) {
                    AppDriver.click(a, R.id.intro_btnnext);
                } else if (name.equals("AndroidWelcomeScreen")) {
                    AppDriver.click(a, R.id.welcomescreen_btnlogin);
                } else if (name.equals("AndroidLoginScreen")) {
                    AppDriver.type(a, R.id.login_username, user);
                    AppDriver.type(a, R.id.login_password, password);
                    AppDriver.click(a, R.id.login_button);
                    AppDriver.idle(2000);
                } else if (name.equals("AndroidEmailRequestScreen")) {
                    AppDriver.type(a, R.id.emailrequestscreen_lblemail, user + "@example.com");
                    AppDriver.click(a, R.id.emailrequestscreen_btncontinue);
                } else if (name.equals("AndroidChooseSubscriptionScreen")) {
                    AppDriver.click(a, R.id.choosesubscription_btncontinue);
                } else if (name.equals("AndroidTermsOfServiceScreen")) {
                    AppDriver.click(a, R.id.terms_btnaccept);
                } else {
                    return a;
                }
                n = AppDriver.next(a);
                if (n == null) {
                    if (++tries == 4) {
                        return a;
                    }
                    continue;
                }
            }
            tries = 0;
            a = AppDriver.show(n);
        }
        return a;
    }

    /** The dialog shown last, or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = dialog();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert shown last. */
    public static void answer(int which) throws InterruptedException {
        Dialog d = dialog();
        View button = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        AppDriver.idle(1000);
    }

    /** Presses "yes" / "OK" on the alert shown last. */
    public static void yes() throws InterruptedException {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The text of the toast shown last, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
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

    /** Prints the app's log (for looking into a failing test). */
    public static void printLog() throws Exception {
        for (File root : new File[] {RuntimeEnvironment.getApplication().getFilesDir(),
                Environment.getExternalStorageDirectory()}) {
            printLogs(root);
        }
    }

    private static void printLogs(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                printLogs(f);
            } else if (f.getName().startsWith("synclog")) {
                System.out.println("==== " + f);
                System.out.println(new String(Files.readAllBytes(f.toPath())));
            }
        }
    }
}
