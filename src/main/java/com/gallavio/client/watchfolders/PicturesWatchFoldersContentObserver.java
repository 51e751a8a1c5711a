/*
 * Picture-specific half of the watch-folder observer. It names the image columns to query and
 * turns each usable returned row into an importPicture call for that row's bucket and file path.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.source.WatchFolderController;

class PicturesWatchFoldersContentObserver extends WatchFolderContentObserver {

    private static final String TAG_LOG = PicturesWatchFoldersContentObserver.class.getSimpleName();

    public PicturesWatchFoldersContentObserver(Uri uri, Context context, WatchFolderController watchFolderController) {
        super(uri, context, watchFolderController);
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.DATA};
    }

    @Override
    protected boolean handleCursor(Cursor cursor) {
        boolean someImportsSkipped = false;
        // A row is imported only when its size is non-zero and it has a file path. Any other row
        // is left out and makes the method return true, which tells the base class to move its
        // timestamp back and schedule a retry. For example, rows of sizes 10, 0 and 20, all with
        // paths, give two imports and a true result.
        while(cursor.moveToNext()) {
            Integer bucketId = cursor.getInt(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.BUCKET_ID));
            String bucketName = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            String data = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.DATA));
            Long size = cursor.getLong(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.SIZE));
            if (size != 0 && data != null) {
                watchFolderController.importPicture(new WatchFolderBucket(bucketId, bucketName),
                        data);
            } else {
                someImportsSkipped = true;
            }
        }
        return someImportsSkipped;
    }
}
