package com.gallavio.util.smsbackup;

import java.io.Serializable;

/**
 * An installed app in the app list backup. Two entries are the same app if they have the same
 * package name.
 */
public class AppEntry implements Serializable {

    private final String packageName;
    private final String applicationName;

    public AppEntry(String packageName, String applicationName) {
        this.packageName = packageName;
        this.applicationName = applicationName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean equals(Object o) {
        return o instanceof AppEntry && packageName != null && packageName.equals(((AppEntry) o).packageName);
    }

    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }
}
