/*
 * Fills a database tuple for a video from its synced JSON. After the base filler runs, it stores
 * the duration from the metadata and records the item's transcoding status through
 * TranscodingRelation. If the table has the column, it also stores a thumbnail aspect ratio.
 * Unlike the picture filler, there is no width and height fallback, so the ratio is 0 when no
 * thumbnail matches.
 */
package com.gallavio.client.mediatype.video;

import com.gallavio.client.mediatype.BaseTupleFiller;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.ThumbnailsUtil;

import java.util.Hashtable;

/**
 * Used to extract duration from the metadata
 */
public class VideoTupleFiller extends BaseTupleFiller {

    private final String TAG_LOG = VideoTupleFiller.class.getSimpleName();

    public VideoTupleFiller(Folders folders, MediaUtils mediaUtils) {
        super(folders, mediaUtils);
    }

    public void 
    populateTupleWithMetadata(Tuple tuple, Tuple existingTuple, 
                              MediaSyncItem mediaSyncItem) {
        
        super.populateTupleWithMetadata(tuple, existingTuple, mediaSyncItem);
        
        MediaJSONObject mediaJSONObject = mediaSyncItem.getMediaJSONObject();
        
        // -1 stands for unknown. It is written even when the metadata or the key is missing, so
        // the duration column is set on every call.
        long duration = -1;
        Hashtable meta = mediaJSONObject.getMetadata();
        if(meta != null) {
            // Checking the key first skips the error log for videos with no duration. A value that
            // is present but not a whole number, e.g. "12.5", is logged and leaves -1.
            if(meta.containsKey("duration")) {
                String durationStr = (String)meta.get("duration");
                try {
                    duration = Long.parseLong(durationStr);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Invalid duration " + durationStr, e);
                }
            }
        }
        tuple.setField(tuple.getColIndexOrThrow("duration"), duration);
    
        // A new TranscodingRelation is built on each call. The status is keyed by the item's id
        // and is recorded even when the metadata is absent.
        TranscodingRelation tr = new TranscodingRelation();
        tr.createOrUpdateTranscodingStatus(mediaJSONObject.getId(), mediaJSONObject.getTrasncodingStatus());
        
        // Skipped when the tuple lacks the column, since getColIndexOrThrow would otherwise fail.
        if (tuple.containsColumn("thumbnail_aspect_ratio")) {
            float aspectRatio = 0;
            MediaJSONObject.JSONFileThumbnail [] thumbnails = ThumbnailsUtil.getBestMatchingThumbnails(mediaJSONObject, preferredThumbDimension,
                    preferredPreviewDimension);
            // Only the first best-matching thumbnail is used. With none, a ratio of 0 goes through
            // plainAspectRatioToDb and is stored.
            if ((thumbnails != null) && (thumbnails.length > 0) && (thumbnails[0] != null)) {
                aspectRatio = ThumbnailCreationInfo.computeAspectRatio(thumbnails[0].getWidth(),  thumbnails[0].getHeight());
            } 
            tuple.setField(tuple.getColIndexOrThrow("thumbnail_aspect_ratio"),ThumbnailCreationInfo.plainAspectRatioToDb(aspectRatio));
        }
    }

}
