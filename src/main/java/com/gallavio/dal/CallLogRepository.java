/*
 * Reads and rewrites the device call log through the platform content resolver, mapping each row
 * to a CallLogEntry with five columns: number, date, duration, type and new flag. Reads run on the
 * io scheduler and return the whole log as one list. A write first deletes every existing call log
 * row, then inserts the given entries one at a time and reports progress after each insert.
 * Reading and writing use the same five columns, so a fetched list can be stored back unchanged.
 */
package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.annotation.NonNull;

import com.gallavio.client.engine.Progress;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CallLogRepository {

    private final static String TAG_LOG = CallLog.class.getSimpleName();

    private Context context;

    public CallLogRepository(Context context) {
        this.context = context;
    }

    /**
     * The query runs lazily on subscription, on the io scheduler; an empty or unavailable log
     * yields an empty list, not an error.
     */
    public Single<List<CallLogEntry>> getCallLogEntries() {
        return Single.fromCallable(() -> fetchFromContentProvider())
                     .compose(RxLog.singleError(TAG_LOG))
                     .subscribeOn(Schedulers.io());
    }

    /**
     * Replaces the entire log: the delete must complete before any insert starts. Inserts then run
     * on the thread where the delete completed. Because scan emits its seed first, three entries
     * emit 0/3, 1/3, 2/3 and 3/3.
     */
    public Observable<Progress> setCallLogEntries(List<CallLogEntry> entries) {
        return deleteCallLogEntries()
                .andThen(Observable.fromIterable(entries))
                .doOnNext(entry -> storeCallLogEntryToContentProvider(entry))
                .compose(RxLog.<CallLogEntry>log(TAG_LOG))
                .scan(new Progress(0L, entries.size()),
                        (progress, __) -> new Progress(progress.getPartialSize() + 1L, progress.getTotalSize()));
    }

    public Completable deleteCallLogEntries() {
        // Null selection and arguments match every row, so the whole call log is cleared.
        return Completable.fromRunnable(() -> context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null))
                          .subscribeOn(Schedulers.io());
    }

    final void storeCallLogEntryToContentProvider(CallLogEntry entry) {
        ContentValues values = convertToContentValues(entry);
        Uri result = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // A null uri means the provider did not insert the row; this is not reported as an error.
        if (result != null) {
            Log.debug(TAG_LOG, () -> "Stored call log entry with uri: " + result);
        }
    }

    @NonNull
    final List<CallLogEntry> fetchFromContentProvider() {
        List<CallLogEntry> result = new ArrayList<>();
        // A null projection returns all columns, of which only five are read.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CallLogEntry entry = retrieveFromCursor(cursor);
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private CallLogEntry retrieveFromCursor(Cursor cursor) {
        CallLogEntry result = new CallLogEntry();
        result.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        result.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        result.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        result.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        result.newEntry = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
        return result;
    }

    /**
     * Uses the same five columns as retrieveFromCursor, so entries round-trip between reading and
     * writing.
     */
    private ContentValues convertToContentValues(CallLogEntry entry) {
        ContentValues result = new ContentValues();
        result.put(CallLog.Calls.NUMBER, entry.number);
        result.put(CallLog.Calls.DATE, entry.date);
        result.put(CallLog.Calls.DURATION, entry.duration);
        result.put(CallLog.Calls.TYPE, entry.type);
        result.put(CallLog.Calls.NEW, entry.newEntry);
        return result;
    }
}
