package com.gallavio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class PackageManagerWrapper {
    /**
     * Returns an {@link Single} that emit the list of {@link AppEntry} containing the user installed apps (not including system installed
     * apps).
     *
     * @param context the Context
     * @return an {@link Single} that emit the list of the user installed apps.
     */
    public static Single<ArrayList<AppEntry>> getUserInstalledApps(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // One PackageManager is fetched and reused to load the label of every emitted app. When no
        // app matches, the Single emits an empty list rather than erroring.
        return getAllAppInfos(context)
                .filter(appInfo -> isUserApplication(appInfo))
                .map(appInfo -> convertIntoAppEntry(appInfo, packageManager))
                .collect(ArrayList::new, ((list, entry) -> list.add(entry)));
    }

    /**
     * Returns an {@link Single} that emit the list of {@link AppEntry} containing all apps.
     *
     * @param context the Context
     * @return an {@link Single} that emit the list of all apps.
     */
    public static Single<ArrayList<AppEntry>> getAllApps(Context context) {

        PackageManager packageManager = context.getPackageManager();
        return getAllAppInfos(context)
                .map(appInfo -> convertIntoAppEntry(appInfo, packageManager))
                .collect(ArrayList::new, ((list, entry) -> list.add(entry)));
    }

    private static Observable<ApplicationInfo> getAllAppInfos(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // fromCallable defers the query until subscription. There is no subscribeOn here, so it
        // runs on the subscriber's thread unless the caller picks one, unlike getIconForApp.
        // GET_META_DATA makes each ApplicationInfo carry its meta-data bundle.
        return Observable.fromCallable(() -> packageManager.getInstalledApplications(PackageManager.GET_META_DATA))
                .flatMap(list -> Observable.fromIterable(list));
    }

    /**
     * Returns an {@link Maybe} that emit the drawable associated with the provided packageName or
     * an error if the package is not found.
     *
     * @param context the Context
     * @param packageName the package of the app
     * @return an {@link Maybe} that emit the apps drawable
     */
    public static Maybe<Drawable> getIconForApp(Context context, String packageName) {
        // Runs on the io scheduler. For an unknown package, getApplicationIcon throws
        // NameNotFoundException, which reaches the subscriber as onError.
        return Maybe.fromCallable(() -> context.getPackageManager().getApplicationIcon(packageName)).subscribeOn(Schedulers.io());
    }

    static boolean isUserApplication(ApplicationInfo appInfo) {
        // Updated preinstalled apps keep FLAG_SYSTEM, so they are also treated as non-user apps.
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private static AppEntry convertIntoAppEntry(ApplicationInfo appInfo, PackageManager packageManager) {
        String applicationName = packageManager.getApplicationLabel(appInfo).toString();
        String packageName = appInfo.packageName;
        return new AppEntry(packageName, applicationName);
    }
}
