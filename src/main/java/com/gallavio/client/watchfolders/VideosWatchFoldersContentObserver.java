/*
 * Video-specific half of the watch-folder observer. It names the columns to query and turns each
 * returned row into an importVideo call for its bucket and file path.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.source.WatchFolderController;

class VideosWatchFoldersContentObserver extends WatchFolderContentObserver {

    public VideosWatchFoldersContentObserver(Uri uri, Context context,
                                             WatchFolderController watchFolderController) {
        super(uri, context, watchFolderController);
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DATA};
    }

    @Override
    protected boolean handleCursor(Cursor cursor) {
        boolean someImportsSkipped = false;
        while (cursor.moveToNext()) {
            Integer bucketId = cursor.getInt(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.BUCKET_ID));
            String bucketName = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            String data = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.DATA));
            Long size = cursor.getLong(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.SIZE));
            // Only the size is checked here. A zero-size row is skipped and makes the method
            // return true, so the base class moves its timestamp back and retries later. Any other
            // row is imported whatever its path. Rows of sizes 5, 0 and 0 give one import and a
            // true result.
            if (size == 0) {
                someImportsSkipped = true;
            } else {
                watchFolderController.importVideo(new WatchFolderBucket(bucketId, bucketName),
                        data);
            }
        }
        return someImportsSkipped;
    }
}
