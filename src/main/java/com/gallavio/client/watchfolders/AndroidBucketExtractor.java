/*
 * Lists the media buckets behind a set of content URIs. It queries each URI for distinct bucket id
 * and name columns and collects one WatchFolderBucket for each row that has a non-null name.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

public class AndroidBucketExtractor implements BucketExtractor {

    private Uri[] uris;
    private String bucketIdColumn;
    private String bucketNameColumn;
    private Context context;

    public AndroidBucketExtractor(Context context,
                                  Uri[] uris,
                                  String bucketIdColumn,
                                  String bucketNameColumn) {
        this.uris = uris;
        this.bucketIdColumn = bucketIdColumn;
        this.bucketNameColumn = bucketNameColumn;
        this.context = context;
    }

    @Override
    public Vector<WatchFolderBucket> extractBucketList() {
        Vector<WatchFolderBucket> bucketList = new Vector<WatchFolderBucket>();
        for (Uri uri : uris) {
            // The DISTINCT prefix on the first column asks the provider for each id/name pair
            // once, instead of once per media row. The column names come from the constructor.
            String[] projection = {"DISTINCT " + bucketIdColumn, bucketNameColumn};
            Cursor buckets = context.getContentResolver().query(uri, projection,
                    null, null, null);
            if (buckets != null) {
                while(buckets.moveToNext()) {
                    String name = buckets.getString(buckets.getColumnIndex(bucketNameColumn));
                    Integer id = buckets.getInt(buckets.getColumnIndex(bucketIdColumn));
                    // Rows without a display name are dropped. A URI whose query returns null adds
                    // nothing, so the result can be empty but is never null.
                    if (name != null) {
                        bucketList.add(new WatchFolderBucket(id, name));
                    }
                }
                buckets.close();
            }
        }
        return bucketList;
    }
}
