package com.gallavio.android.controller;

import com.gallavio.dal.CallLogEntry;

import java.util.List;

/**
 * A snapshot of the call log of the device, as written (JSON, gzipped) to the backup file and
 * read back from it.
 */
public class CallLogSnapshot {

    private final List<CallLogEntry> entries;

    public CallLogSnapshot(List<CallLogEntry> entries) {
        this.entries = entries;
    }

    public List<CallLogEntry> getEntries() {
        return entries;
    }
}
