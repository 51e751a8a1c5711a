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

    /** Makes Android report the app's task, with the activity on top, as the running one. */
    public static void foreground(Activity top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        task.baseActivity = top.getComponentName();
        Shadows.shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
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
