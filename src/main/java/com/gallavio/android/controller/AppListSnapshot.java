package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A snapshot of the apps the user installed, as written (JSON, gzipped) to the backup file and
 * read back from it. It is Serializable because the restore screen receives it in its intent.
 */
public class AppListSnapshot implements Serializable {

    private final ArrayList<AppEntry> entries;

    public AppListSnapshot(ArrayList<AppEntry> entries) {
        this.entries = entries;
    }

    public ArrayList<AppEntry> getEntries() {
        return entries;
    }
}
