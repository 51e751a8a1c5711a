package com.gallavio.util.smsbackup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

/**
 * The SMS conversation (thread) of an address, on every Android version.
 */
public class TelephonyThreadsCompat {

    private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

    /**
     * @return the id of the thread with the address, created if there is none
     * @throws IllegalArgumentException if the thread cannot be found or created
     */
    public static long getOrCreateThreadId(Context context, String address) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Threads.getOrCreateThreadId(context, address);
        }
        Uri uri = THREAD_ID_CONTENT_URI.buildUpon().appendQueryParameter("recipient", address).build();
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"_id"}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        throw new IllegalArgumentException("Unable to find or allocate a thread ID");
    }
}
