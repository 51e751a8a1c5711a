/*
 * Backs up the list of user-installed apps by giving the generic snapshot controller three parts.
 * One part loads the apps and wraps them in an AppListSnapshot, one builds a per-device file name,
 * and one manages the auto-backup flag. The app-list flag is kept in the shared Configuration.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.PackageManagerWrapper;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.util.ArrayList;

public class ApplistSnapshotBackupController extends SnapshotBackupController<AppListSnapshot> {
    public static final String APP_LIST_BASE_FILENAME = "App_list";
    public static final String APP_LIST_EXTENSION = "appbk";

    public ApplistSnapshotBackupController(Context context) {
        // Both suppliers run again on each backup, so the model is read fresh every time; with a
        // Build.MODEL of "X1" the file is named "App_list_X1.appbk".
        super(
                context,
                () -> PackageManagerWrapper.getUserInstalledApps(context).map(o -> new AppListSnapshot((ArrayList) o)),
                () -> APP_LIST_BASE_FILENAME + "_" + Build.MODEL + "." + APP_LIST_EXTENSION,
                new ApplistAutoBackupManager()
        );
    }

    private static class ApplistAutoBackupManager implements AutoBackupManager {

        Configuration configuration;

        ApplistAutoBackupManager() {
            // The configuration is captured once here, so the Controller singleton must already be
            // set up before this controller is built.
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isAutoBackupEnabled() {
            // No permission is needed to list apps, so the stored flag alone decides.
            return configuration.getApplistAutobackupEnabled();
        }

        @Override
        public void setAutoBackupEnabled(boolean newValue) {
            configuration.setApplistAutobackupEnabled(newValue);
            // Saving right after setting stores the change rather than leaving it only on the
            // shared object.
            configuration.save();
        }
    }
}
