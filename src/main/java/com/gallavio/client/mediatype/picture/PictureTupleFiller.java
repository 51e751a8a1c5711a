/*
 * Fills a database tuple for a picture from its synced JSON. After the base filler runs, it copies
 * the exif camera maker and model, the image width and height, and the orientation. It then stores
 * a thumbnail aspect ratio when the table has that column. The width and height parsed from exif
 * stay in locals and serve as the aspect-ratio fallback when no server thumbnail matches.
 * preferredThumbDimension and preferredPreviewDimension come from BaseTupleFiller and steer which
 * thumbnail is picked.
 */
package com.gallavio.client.mediatype.picture;

import com.gallavio.client.mediatype.BaseTupleFiller;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

import java.util.Hashtable;

/**
 * Used to extract exif from the metadata
 */
public class PictureTupleFiller extends BaseTupleFiller {

    private final String TAG_LOG = PictureTupleFiller.class.getSimpleName();

    public PictureTupleFiller(Folders folders, MediaUtils mediaUtils) {
        super(folders, mediaUtils);
    }
    
    public void
    populateTupleWithMetadata(Tuple tuple, Tuple existingTuple,
                              MediaSyncItem mediaSyncItem) {

        super.populateTupleWithMetadata(tuple, existingTuple, mediaSyncItem);
       
        long width, height;
        
        MediaJSONObject mediaJSONObject = mediaSyncItem.getMediaJSONObject();

        // -1 means unknown. The values stay -1 when exif is absent, a key is missing or the text
        // is not a number.
        width = height = -1;
        Hashtable exifs = mediaJSONObject.getExifs();
        if(exifs != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found exif in picture metadata, saving to db");
            }
            
            String model  = (String)exifs.get("Model");  // device model/name    
            String make   = (String)exifs.get("Make");   // device maker/company
            String eWidth = (String)exifs.get("Exif Image Width");
            String eHeight= (String)exifs.get("Exif Image Length");
            String hOrientation = (String)exifs.get("Orientation");
            
            // A missing maker or model becomes an empty string rather than null. Single quotes are
            // stripped, e.g. "Rock'n Cam" is stored as "Rockn Cam".
            if(make == null) {
                make ="";
            } else {
                make = StringUtil.replaceAll(make,"'","");
            }
            
            if(model == null) {
                model = "";
            } else {
                model = StringUtil.replaceAll(model,"'","");
            }
            
            
            tuple.setField(tuple.getColIndexOrThrow("exif_device_model"),model);
            tuple.setField(tuple.getColIndexOrThrow("exif_device_maker"),make);
            
            // A malformed width is only logged. The column is still written, holding -1.
            if(eWidth != null) {
                try {
                    width = Long.parseLong(eWidth);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Received invalid exif width " + eWidth);
                }
            }
            tuple.setField(tuple.getColIndexOrThrow("exif_width"),   width);
            
            if(eHeight != null) {
                try {
                    height = Long.parseLong(eHeight);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Received invalid exif height " + eHeight);
                }
            }
            tuple.setField(tuple.getColIndexOrThrow("exif_height"),  height);
            // Orientation is stored as the raw string, and is null when the key is absent.
            tuple.setField(tuple.getColIndexOrThrow("exif_orientation"),  hOrientation);
        }

        // Checked first because not every tuple has this column, and getColIndexOrThrow would fail
        // without it.
        if (tuple.containsColumn("thumbnail_aspect_ratio")) {
            float aspectRatio = 0;
            MediaJSONObject.JSONFileThumbnail [] thumbnails = ThumbnailsUtil.getBestMatchingThumbnails(mediaJSONObject, preferredThumbDimension,
                    preferredPreviewDimension);
            // The first best-matching server thumbnail wins. The exif size is used only when both
            // values are positive, e.g. 4000x3000 when no thumbnail matched. With neither, a ratio
            // of 0 is converted and stored.
            if ((thumbnails != null) && (thumbnails.length > 0) && (thumbnails[0] != null)) {
                aspectRatio = ThumbnailCreationInfo.computeAspectRatio(thumbnails[0].getWidth(),  thumbnails[0].getHeight());
            } else if ((width > 0) && (height > 0)) {
                // The long exif values are narrowed to int for computeAspectRatio.
                aspectRatio = ThumbnailCreationInfo.computeAspectRatio((int)width, (int)height);
            }
            tuple.setField(tuple.getColIndexOrThrow("thumbnail_aspect_ratio"),ThumbnailCreationInfo.plainAspectRatioToDb(aspectRatio));
        }

    }

}
