/*
 * Base for the MediaStore observers. On each change notification it queries its URI for rows added
 * since a stored timestamp, lets the subclass import them, and saves the new timestamp through the
 * controller under the URI's string. When the subclass reports skipped rows, the timestamp is set
 * five minutes earlier and another check runs five minutes later, so those rows fall inside the
 * next query window.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.source.WatchFolderController;

abstract class WatchFolderContentObserver extends ContentObserver {

    private static final long TIMETRAVEL_INTERVAL = 300000; // 5 * 60 * 1000
    private Uri uri;
    private Context context;
    private long timestamp;

    protected WatchFolderController watchFolderController;

    public WatchFolderContentObserver(Uri uri, Context context,
                                      WatchFolderController watchfolderController) {
        // With a null Handler, notifications are delivered directly on the binder thread instead
        // of being posted to a looper.
        super(null);
        this.context = context;
        this.watchFolderController = watchfolderController;
        this.uri = uri;
        this.timestamp = watchfolderController.getTimestampForUri(uri.toString());
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, uri);
    }

    @Override
    public synchronized void onChange(boolean selfChange, Uri uri) {
        long onChangeTimestamp = System.currentTimeMillis();
        String[] projection = getProjection();
        String selection = MediaStore.Video.VideoColumns.DATE_ADDED + " >= ?";
        // DATE_ADDED is in seconds while timestamp is in milliseconds, hence the division: 90,500
        // ms becomes the argument "90".
        String[] selectionArgs = {String.valueOf(timestamp/1000)};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    this.uri,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );
            if (cursor == null) {
                return;
            }
            boolean someImportsSkipped = handleCursor(cursor);
            // The stored time is when this check started, so rows added during the query are
            // caught next time. With skips, a check that started at 1,000,000 ms stores 700,000.
            handleTimestampUpdate(onChangeTimestamp, someImportsSkipped);
            if (someImportsSkipped) {
                rescheduleOnChangeAfterTimeInterval();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void rescheduleOnChangeAfterTimeInterval() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(TIMETRAVEL_INTERVAL);
                onChange(true);
            } catch (Exception e) {}
        });
        t.start();
    }

    public void registerObserver() {
        context.getContentResolver().registerContentObserver(uri, true, this);
    }

    protected abstract String[] getProjection();

    protected abstract boolean handleCursor(Cursor cursor);

    private void handleTimestampUpdate(long onChangeTimestamp, boolean someImportsSkipped) {
        /*
        * If some items were skipped we move the timestamp backwards by TIMETRAVEL_INTERVAL
        * from the last onChange timestamp, so that the next call will have
        * a timestamp that includes the previous skipped items.
        */
        timestamp = onChangeTimestamp - (someImportsSkipped ? TIMETRAVEL_INTERVAL : 0);
        watchFolderController.updateTimestampForUri(uri.toString(), timestamp);
    }
}
