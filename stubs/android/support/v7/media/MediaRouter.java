// Stand-in for android.support.v7.media.MediaRouter (support library mediarouter-v7, which is not
// served for the support library). It knows the device's own speaker and screen (the default route)
// and one stand-in Cast device (a Cast device is hardware): while a callback scans actively with a
// selector of a Cast category, the device is discovered as a route of that category, its extras
// holding the device as CastDevice.getFromBundle reads it, and the callbacks it matches hear it was
// added. Selecting a route tells the callbacks whose selector matches it.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the media routes of the process and which one is selected; must be used on the main thread.
 */
public final class MediaRouter {

    /** Callback flag: scan actively for routes while the callback is registered. */
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;

    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    private static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
    /** Start of the Cast categories (CastMediaControlIntent.categoryForCast). */
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final String CAST_DEVICE_ID = "stand-in-cast-device";
    private static final String CAST_DEVICE_NAME = "Living room TV (stand-in)";

    private static MediaRouter instance;

    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;
    private RouteInfo castRoute;
    private final List<CallbackRecord> callbacks = new ArrayList<CallbackRecord>();

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone",
                Arrays.asList(CATEGORY_LIVE_AUDIO, CATEGORY_LIVE_VIDEO), new Bundle());
        selectedRoute = defaultRoute;
    }

    /**
     * Returns the media router of the process.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /** Returns the default route: the device's own speaker and screen. */
    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    /** Returns the selected route. */
    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Returns the known routes. */
    public List<RouteInfo> getRoutes() {
        if (castRoute == null) {
            return Collections.singletonList(defaultRoute);
        }
        return Arrays.asList(defaultRoute, castRoute);
    }

    /**
     * Selects a route: the callbacks whose selector matches the old route hear it was unselected,
     * and those whose selector matches the new one hear it was selected.
     */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == selectedRoute) {
            return;
        }
        RouteInfo previous = selectedRoute;
        selectedRoute = route;
        for (CallbackRecord record : new ArrayList<CallbackRecord>(callbacks)) {
            if (previous.matchesSelector(record.selector)) {
                record.callback.onRouteUnselected(this, previous);
            }
        }
        for (CallbackRecord record : new ArrayList<CallbackRecord>(callbacks)) {
            if (route.matchesSelector(record.selector)) {
                record.callback.onRouteSelected(this, route);
            }
        }
    }

    /**
     * Registers a callback for the routes that match the selector; registering the same callback
     * again replaces its selector and flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        removeCallback(callback);
        callbacks.add(new CallbackRecord(selector, callback, flags));
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0 && castRoute == null) {
            discoverCastDevice(selector);
        }
    }

    /**
     * Discovers the stand-in Cast device if the selector asks for a Cast category: a route of that
     * category, whose extras hold the device's id and name as CastDevice.getFromBundle reads them.
     * The callbacks that match it hear it was added, from the main thread.
     */
    private void discoverCastDevice(MediaRouteSelector selector) {
        for (String category : selector.getControlCategories()) {
            if (category.startsWith(CATEGORY_CAST)) {
                Bundle extras = new Bundle();
                extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", CAST_DEVICE_ID);
                extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME", CAST_DEVICE_NAME);
                final RouteInfo route = new RouteInfo(CAST_DEVICE_ID, CAST_DEVICE_NAME,
                        Collections.singletonList(category), extras);
                castRoute = route;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallbackRecord record : new ArrayList<CallbackRecord>(callbacks)) {
                            if (route.matchesSelector(record.selector)) {
                                record.callback.onRouteAdded(MediaRouter.this, route);
                            }
                        }
                    }
                });
                return;
            }
        }
    }

    /** Unregisters a callback. */
    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    /**
     * Told about route changes.
     */
    public abstract static class Callback {

        /** A route was discovered. */
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        /** A route was selected. */
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        /** A route was unselected. */
        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * A media route: a destination where media can be played.
     */
    public static class RouteInfo {

        private final String id;
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;

        RouteInfo(String id, String name, List<String> controlCategories, Bundle extras) {
            this.id = id;
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
        }

        /** Returns the name shown to the user. */
        public String getName() {
            return name;
        }

        /** Returns the extras of the route's provider (for a Cast route: the device). */
        public Bundle getExtras() {
            return extras;
        }

        /** Returns whether this is the default route. */
        public boolean isDefault() {
            return id.equals("DEFAULT_ROUTE");
        }

        /** Returns whether one of the route's control categories is in the selector. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlCategories(controlCategories);
        }
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;
        final int flags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            this.selector = selector;
            this.callback = callback;
            this.flags = flags;
        }
    }
}
