// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): the served
// firebase-iid AARs need AndroidX, which clashes with the support library this app uses.
// There is no Firebase backend here, so the stand-in issues the installation's token itself: a
// random one, made when first asked for and kept in the app's storage until the app's data is
// deleted. Like Firebase, it tells the app's service for com.google.firebase.INSTANCE_ID_EVENT when
// it issues a token. The application is the one the process runs (Firebase's own is set up by its
// init provider, which the stand-in has not).
package com.google.firebase.iid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

/**
 * Gives the push messaging token of this app instance.
 */
public class FirebaseInstanceId {

    private static final String STORE = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    /**
     * Returns the instance of the default app.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Returns the messaging token of the installation; the first call issues it, and the app's
     * instance ID service is told of it.
     */
    public String getToken() {
        Application app = application();
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences store = app.getSharedPreferences(STORE, Context.MODE_PRIVATE);
            token = store.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(KEY_TOKEN, token).commit();
        }
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(refresh, 0);
        if (!services.isEmpty()) {
            refresh.setComponent(new ComponentName(app, services.get(0).serviceInfo.name));
            app.startService(refresh);
        }
        return token;
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application in this process", e);
        }
    }
}
