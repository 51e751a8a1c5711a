package com.gallavio.jobs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the browse job tests add to the drivers: bound services and the running task as Android
 * keeps them, views of the page shown, and media contents.
 */
public class BrowseDriver {

    private static Application owner;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The running instance of the service, created as Android would on the first bind; binding to
     * the service hands out the binder of this instance.
     */
    public static <S extends Service> S service(Class<S> cls) {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            services.clear();
        }
        if (!services.containsKey(cls)) {
            ServiceController<S> controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            Intent bind = new Intent(app, cls);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, cls), controller.get().onBind(bind));
        }
        return cls.cast(services.get(cls).get());
    }

    /** Runs the services the app asked to start since the last call, each in its one instance. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int startId = 0;
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Starts the program from its launcher to the home screen, logging in, and lets the sync the
     * home screen starts bring the server's items.
     */
    public static Activity syncedHome(String user, String password) throws Exception {
        Activity home = com.gallavio.android.AppDriver.loginToHome(user, password);
        runStartedServices();
        com.gallavio.android.AppDriver.idle(3000);
        return home;
    }

    /**
     * Destroys the services still running, as the end of the program's process would end them,
     * so that what they watch (folders, files) is no longer watched by the next test, and forgets
     * the music player they share (a static of the music service).
     */
    public static void stopServices() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        java.lang.reflect.Field player = com.gallavio.android.services.BackgroundMusicPlayerService.class
                .getDeclaredField("embeddedPlayer");
        player.setAccessible(true);
        player.set(null, null);
    }

    /** Makes Android report the app's task, with the activity on top, as the running one. */
    public static void foreground(Activity top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        task.baseActivity = top.getComponentName();
        Shadows.shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Starts the activity of the class that the app asked for, skipping what else it started
     * (e.g. a permission request made meanwhile), or returns null if it asked for none.
     */
    public static <A extends Activity> A nextOf(Activity from, Class<A> cls) throws Exception {
        for (Intent intent; (intent = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                A a = Robolectric.buildActivity(cls, intent).setup().get();
                com.gallavio.android.AppDriver.idle(500);
                return a;
            }
        }
        return null;
    }

    /** The first shown view (it and its parents visible) with the id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shown(Activity a, int id) {
        return (T) shown(a.getWindow().getDecorView(), id);
    }

    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An 8x8 JPEG picture all of the given colour. */
    public static byte[] picture(int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** An MP3 track: some frame bytes and an ID3v1 tag with the title, artist and album. */
    public static byte[] track(String title, String artist, String album) {
        byte[] content = new byte[512 + 128];
        for (int i = 0; i < 512; i++) {
            content[i] = (byte) (i % 2 == 0 ? 0xFF : 0xFB);
        }
        put(content, 512, "TAG", 3);
        put(content, 515, title, 30);
        put(content, 545, artist, 30);
        put(content, 575, album, 30);
        return content;
    }

    private static void put(byte[] to, int at, String text, int length) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, to, at, Math.min(bytes.length, length));
    }

    /**
     * The content of the stream, as another app reading it would get it. The stream is left open:
     * closing a provider's file descriptor needs java.io opened to Robolectric, which this JVM
     * does not do.
     */
    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The content at the URL. */
    public static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return read(in);
        }
    }
}
