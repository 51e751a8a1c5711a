package com.gallavio.android.controller;

import com.gallavio.dal.SMSEntry;

import java.util.List;

/**
 * A snapshot of the text messages of the device, as written (JSON, gzipped) to the backup file
 * and read back from it.
 */
public class SMSSnapshot {

    private final List<SMSEntry> entries;

    public SMSSnapshot(List<SMSEntry> entries) {
        this.entries = entries;
    }

    public List<SMSEntry> getEntries() {
        return entries;
    }
}
