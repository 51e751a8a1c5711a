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
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Makes the user, puts the given number of pictures on the server and answers their ids. */
    public static List<String> userWithPictures(String user, String password, int count) throws Exception {
        SapiServer server = server();
        server.createUser(user, password);
        ServerClient client = new ServerClient(server, user, password);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            ids.add(client.upload("picture", "pic" + i + ".jpg", jpeg(i * 4000),
                    System.currentTimeMillis() - (i + 1) * 86400000L));
        }
        return ids;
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

    /** Logs in to the home screen and lets the first sync bring the server's items. */
    public static Activity homeWithItems(String user, String password) throws Exception {
        Activity home = loginToHome(user, password);
        runServices(home);
        idle(3000);
        return home;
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
