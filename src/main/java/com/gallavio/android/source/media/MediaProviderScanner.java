package com.gallavio.android.source.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.scanner.AbstractMediaScanner;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Scan media files from content provider. E.g. Audio, Videos, Pictures and
 * images.
 *
 */
public class MediaProviderScanner extends AbstractMediaScanner {

    private static final String TAG_LOG = MediaProviderScanner.class.getSimpleName();

    public MediaProviderScanner(SourcePlugin sourcePlugin, LocalOperationsHandler handler,
            Controller mainController) {
        super(sourcePlugin, handler, mainController);
    }

    /**
     * Scan for new files using the media provider.
     *
     * @return true if files are found on the media provider for this source.
     *         False if no files have been found.
     */
    @Override
    protected boolean scanFilesInternal() {
        // Becomes true as soon as any provider URI returns at least one row.
        boolean rc = false;

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scanFilesInternal");
        }
        // Scan for new items using the media provider
        Vector<Uri> uris = ((MediaSourcePlugin)sourcePlugin).getProviderUris();
        if (uris == null || uris.isEmpty()) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No media provider found for source: " + sourcePlugin.getTag());
            }
            return rc;
        }

        // The media provider is not scanned on the HTC Incredible (ADR6300)
        String deviceModel = PlatformFactory.createDeviceInfo().getDeviceModel();
        if ("ADR6300".equalsIgnoreCase(deviceModel)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot scan media provider on HTC Incredible");
            }

            return rc;
        }

        AndroidMediaUtils mediaUtil = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        List<Cursor> cursors = new ArrayList<Cursor>();
        try {
            for (Uri uri : uris) {
                // Each URI is queried with the most recently modified items first.
                Cursor cur = mediaUtil.getAllMediaItemsFromProvider(
                        uri,
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                // Null or empty cursors never enter the list. The ones added already sit on their
                // first row, which the loop below reads before moving on.
                if (cur != null && cur.moveToFirst()) {
                    rc = true;
                    cursors.add(cur);
                } else if (cur != null) {
                    cur.close();
                }
            }

            // Round robin: each pass handles one row from every open cursor, so files from
            // different URIs are interleaved. With pictures A1, A2 and videos B1, the order is A1,
            // B1, A2.
            while(!cursors.isEmpty()) {
                List<Cursor> cursorsToBeRemoved = new ArrayList<Cursor>();

                for (Cursor cursor : cursors) {
                    // The file path is read from column 1, so the provider query has to return the
                    // DATA field at that index.
                    String fileName = cursor.getString(1 /*cursor index of DATA field. */);

                    if(fileName != null) {
                        File entry = new File(fileName);

                        // Skip files that have been deleted but are still in the media DB
                        if (entry.exists()) {
                            handleLocalFile(entry);
                        }
                    }

                    if(!cursor.moveToNext()) {
                        cursorsToBeRemoved.add(cursor);
                    }
                }

                // Close and remove finished cursors
                for (Cursor finishedCursor : cursorsToBeRemoved) {
                    finishedCursor.close();
                    cursors.remove(finishedCursor);
                }
            }
        } finally {
            // Closes the cursors still open if handling a file throws. After a normal run the list
            // is already empty.
            for (Cursor cursor : cursors) {
                cursor.close();
            }
        }

        return rc;
    }
}
