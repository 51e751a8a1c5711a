/*
 * Describes the picture media type: its names, the "pictures" tag, ten image extensions and
 * image/jpeg as the fallback MIME type. Pictures support thumbnails and preview. They can be
 * zoomed and shown at full size in the preview screen, and they allow the action bar to be hidden.
 * PictureTupleFiller fills their synced rows and adds exif and aspect-ratio columns. The metadata
 * shown for an item comes from TupleUtils, which receives the place where the picture was taken.
 */
package com.gallavio.client.mediatype.picture;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.TupleUtils;

import java.util.List;

/**
 * Pictures media type plug-in 
 */ 
public abstract class PictureMediaTypePlugin extends MediaTypePlugin {

    public static final String MEDIA_TYPE = "picture";
    public static final String MEDIA_TYPE_MULTIPLE = "pictures";

    /**
     * Lower-case, without dots. getFileExtensions hands out this same array.
     */
    public static final String[] FILE_EXTENSIONS = {
        "gif"
        , "jfif"
        , "jif"
        , "jpe"
        , "jpeg"
        , "jpg"
        , "png"
        , "bmp"
        , "tif"
        , "tiff"
    };

    /**
     * Only exposed through getDefaultMimeType.
     */
    private static final String DEFAULT_MIMETYPE = "image/jpeg";
    
    /**
     * A fixed byte count used by estimateContentSizeForSharing, whatever the picture.
     */
    public static final long PREVIEW_DEFAULT_SIZE = 350000; // 350kb
    
        
    @Override
    public String getMediaType() {
        return MEDIA_TYPE;
    }
    
    @Override
    public String getMediaTypeMultiple() {
        return MEDIA_TYPE_MULTIPLE;
    }
    
    @Override
    public String [] getFileExtensions() {
        return FILE_EXTENSIONS;
    }
    
    @Override
    public String getTag() {
        return "pictures";
    }

    @Override
    public boolean supportsThumbnailAndPreview() {
        return true;
    }

    @Override
    public boolean isItemZoomableInPreviewScreen() {
        return true;
    }

    @Override
    public boolean getUseFullSizeItemInPreviewScreen() {
        return true;
    }
    
    @Override
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new PictureTupleFiller(folders, mediaUtils);
    }

    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, 
                                              Localization localization) {
        // Passes placeTaken on so it can appear among the picture details. The video plug-in drops
        // this argument.
        return TupleUtils.getPicturesMetadataInfo(item, localization, placeTaken);   
    }
    
    @Override
    public String getDefaultMimeType() {
        return DEFAULT_MIMETYPE;
    }
    
    @Override
    public OpenItemScreenController createOpenItemScreenController() {
        return new OpenPictureScreenController();
    }
    
    /**
     * Ignores the item, so three pictures give three equal estimates of 350000 bytes each.
     */
    public long estimateContentSizeForSharing(Tuple item) {
        return PREVIEW_DEFAULT_SIZE;
    }
    
    /**
     * Returns true to use three state preview screen animation.
     */
    @Override
    public boolean isActionBarHideable() {
        return true;
    }

}
