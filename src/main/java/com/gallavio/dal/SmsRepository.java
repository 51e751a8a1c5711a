/*
 * Reads every row of the device SMS content provider into SMSEntry objects, and can replace the
 * whole store with a given list. getMessages runs fetchFromContentProvider on the io scheduler,
 * turning each cursor row into an entry through retrieveFromCursor. setMessages first deletes
 * every row through deleteMessages, then inserts the entries in ascending date order through
 * storeMessageToContentProvider and convertToContentValues, emitting a Progress after each insert.
 * Boolean flags are stored as 1 or 0 and read back as any nonzero value.
 */
package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Sms;
import android.support.annotation.NonNull;

import com.gallavio.client.engine.Progress;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;
import com.gallavio.util.smsbackup.TelephonyThreadsCompat;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SmsRepository {

  private static final String TAG_LOG = SmsRepository.class.getSimpleName();
  private static final String SAPI_SMS_URI = "content://sms/";
  private Context context;

  public SmsRepository(Context context) {
    this.context = context;
  }

  /**
   * The query runs once per subscription, not at call time, and any error is passed through
   * RxLog.singleError before reaching the subscriber.
   */
  public Single<List<SMSEntry>> getMessages() {
    return Single.fromCallable(this::fetchFromContentProvider)
      .compose(RxLog.singleError(TAG_LOG))
      .subscribeOn(Schedulers.io());
  }

  @NonNull
  final List<SMSEntry> fetchFromContentProvider() {

    List<SMSEntry> result = new ArrayList<>();
    Cursor cursor = context.getContentResolver()
      .query(Uri.parse(SAPI_SMS_URI),
        null,
        null,
        null,
        null);

    // A null cursor from the resolver yields an empty list rather than an error.
    if (cursor != null) {
      try {

      // moveToFirst returns false when there are no rows, so the loop body is skipped and the list
      // stays empty.
      if (cursor.moveToFirst()) {   
        do {
          SMSEntry msg = retrieveFromCursor(cursor);
          result.add(msg);
        } while (cursor.moveToNext());
      }
      } finally {
        // Closing in finally releases the cursor even if reading a row throws.
        cursor.close();
      }
    }

    return result;
  }

  /**
   * A null selection matches every row under the URI, so all stored messages are removed.
   */
  public Completable deleteMessages() {
    return Completable.fromRunnable(() ->
        this.context.getContentResolver()
        .delete(Uri.parse(SAPI_SMS_URI),
          null,
          null)

        )
      .subscribeOn(Schedulers.io());
  }

  /**
   * Deletion completes before any insert starts, and sorted buffers every message before the first
   * insert. scan emits its seed first and then one value per stored message, so three messages
   * give 0/3, 1/3, 2/3, 3/3.
   */
  public Observable<Progress> setMessages(List<SMSEntry> messages) {
    return deleteMessages()
      .andThen(
        Observable.fromIterable(messages))
          .sorted(SMSEntryComparator.INSTANCE)
          .doOnNext(this::storeMessageToContentProvider)
          .scan(new Progress(0, messages.size()),
            (progress, ignored) -> new Progress(progress.getPartialSize() + 1, progress.getTotalSize()))
          .compose(RxLog.error(TAG_LOG))
          .subscribeOn(Schedulers.io());
  }

  final void storeMessageToContentProvider(SMSEntry message) {

    ContentValues values = convertToContentValues(message);
    Uri result = context.getContentResolver()
      .insert(Uri.parse(SAPI_SMS_URI), values);

    // A null URI from insert is not logged and does not stop the remaining inserts.
    if (result != null) {
      Log.debug(TAG_LOG, "Stored message with uri: " + result);
    }


  }

  /**
   * The entry's id and threadId are not copied; the provider assigns a new row id and the thread
   * id is looked up or created for the entry's address.
   */
  private ContentValues convertToContentValues(SMSEntry message) {
    ContentValues result = new ContentValues();
    result.put(Sms.TYPE, message.type);
    result.put(Sms.THREAD_ID, TelephonyThreadsCompat.getOrCreateThreadId(this.context, message.address));
    result.put(Sms.ADDRESS, message.address);
    result.put(Sms.DATE, message.date);
    result.put(Sms.DATE_SENT, message.dateSent);
    result.put(Sms.READ, message.read ? 1 : 0);
    result.put(Sms.SEEN, message.seen ? 1 : 0);
    result.put(Sms.STATUS, message.status);
    result.put(Sms.SUBJECT, message.subject);
    result.put(Sms.BODY, message.body);
    result.put(Sms.PROTOCOL, message.protocol);
    result.put(Sms.SERVICE_CENTER, message.serviceCenter);
    result.put(Sms.TYPE, message.type);
    return result;
  }

  /**
   * Columns are looked up by name on each call, so the query's column order does not matter.
   */
  private SMSEntry retrieveFromCursor(Cursor cursor) {
    SMSEntry result = new SMSEntry();
    result.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
    result.type = cursor.getInt(cursor.getColumnIndex(Sms.TYPE));
    result.threadId = cursor.getString(cursor.getColumnIndex(Sms.THREAD_ID));
    result.address = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
    result.date = cursor.getLong(cursor.getColumnIndex(Sms.DATE));
    result.dateSent = cursor.getLong(cursor.getColumnIndex(Sms.DATE_SENT));
    result.read = cursor.getInt(cursor.getColumnIndex(Sms.READ)) != 0;
    result.seen = cursor.getInt(cursor.getColumnIndex(Sms.SEEN)) != 0;
    result.status = cursor.getInt(cursor.getColumnIndex(Sms.STATUS));
    result.subject = cursor.getString(cursor.getColumnIndex(Sms.SUBJECT));
    result.body = cursor.getString(cursor.getColumnIndex(Sms.BODY));
    result.protocol = cursor.getInt(cursor.getColumnIndex(Sms.PROTOCOL));
    result.serviceCenter = cursor.getString(cursor.getColumnIndex(Sms.SERVICE_CENTER));
    return result;
  }

  private static class SMSEntryComparator implements Comparator<SMSEntry> {

    public static SMSEntryComparator INSTANCE = new SMSEntryComparator();
    @Override
    public int compare(SMSEntry o1, SMSEntry o2) {
      // A null entry counts as date 0, so it sorts before any message with a positive date.
      Long d1 = o1 != null ? o1.date : 0;
      Long d2 = o2 != null ? o2.date : 0;
      return d1.compareTo(d2);
    }
  }
}
