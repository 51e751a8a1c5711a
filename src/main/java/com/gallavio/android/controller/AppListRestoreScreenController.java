/*
 * Builds a sorted list of display rows from two asynchronously loaded app lists, one of restored
 * apps and one of installed apps. getViewModel waits for both Singles and hands their lists to
 * composeArray. composeArray marks each restored app as installed when an equal entry is in the
 * installed list, then sorts the rows with the nested comparator. The combined work is subscribed
 * on the RxJava io scheduler.
 */
package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListRestoreScreenController {

    private Single<ArrayList<AppEntry>> restoredApps;
    private Single<ArrayList<AppEntry>> installedApps;

    public static class UIEntry {
        private final String appName;
        private final String packageName;
        private final boolean installed;

        public UIEntry(String appName, String packageName, boolean installed) {
            this.appName = appName;
            this.packageName = packageName;
            this.installed = installed;
        }

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isInstalled() {
            return installed;
        }
    }

    public AppListRestoreScreenController(
        Single<ArrayList<AppEntry>> restoredApps,
        Single<ArrayList<AppEntry>> installsApps
    ) {
        this.restoredApps = restoredApps;
        this.installedApps = installsApps;
    }

    final UIEntry[] composeArray(List<AppEntry> restoredApp, List<AppEntry> installedApps) {
        List<UIEntry> result = new ArrayList<>();
        for (AppEntry entry: restoredApp) {
            // Membership is decided by AppEntry.equals, and contains scans the whole list, so this
            // loop costs one comparison per restored and installed pair.
            boolean installed = installedApps.contains(entry);
            result.add(new UIEntry(
                entry.getApplicationName(),
                entry.getPackageName(),
                installed
            ));
        }
        // Rows that are not installed come first, then installed ones, each group ordered by app
        // name; for example, uninstalled "Zed" precedes installed "Alpha".
        Collections.sort(result, UIEntryComparator.INSTANCE);
        return result.toArray(new UIEntry[result.size()]);
    }

    public Single<UIEntry[]> getViewModel() {
        // zipWith emits only after both Singles succeed, and an error from either fails the
        // returned Single.
        return restoredApps.zipWith(installedApps, (restoredApps, installedApps) ->
            composeArray(restoredApps, installedApps)).subscribeOn(Schedulers.io());
    }

    private static class UIEntryComparator implements Comparator<UIEntry> {

        static private UIEntryComparator INSTANCE = new UIEntryComparator();

        private UIEntryComparator() {

        }

        @Override
        public int compare(AppListRestoreScreenController.UIEntry o1, AppListRestoreScreenController.UIEntry o2) {
            int installedCompare;
            // Returning 1 when only o1 is installed places installed entries after uninstalled
            // ones; the name tie-break uses String.compareTo, which is case-sensitive.
            if (o1.installed == o2.installed) {
                installedCompare = 0;
            } else if (o1.installed) {
                installedCompare = 1;
            } else {
                installedCompare = -1;
            }
            if (installedCompare == 0) {
                return o1.getAppName().compareTo(o2.getAppName());
            } else {
                return installedCompare;
            }
        }
    }
}
