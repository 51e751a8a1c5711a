/*
 * Describes the video media type: its names, the "videos" tag, eighteen container extensions and
 * video/mp4 as the default MIME type. Videos support thumbnails and preview but are neither
 * zoomable nor shown at full size. They cast automatically on open, cast the full binary, and
 * allow the action bar to be hidden. VideoTupleFiller fills their rows and
 * OpenVideoScreenController opens them. The metadata shown comes from TupleUtils without the place
 * taken.
 */
package com.gallavio.client.mediatype.video;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenVideoScreenController;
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
 * Video media type plug-in 
 */ 
public abstract class VideoMediaTypePlugin extends MediaTypePlugin {
    
    public static final String MEDIA_TYPE = "video";
    public static final String MEDIA_TYPE_MULTIPLE = "videos";

    
    /**
     * Lower-case, without dots. getFileExtensions returns this same array instance.
     */
    public static final String [] FILE_EXTENSIONS = {
        "3g2"
        , "3gp"
        , "3gpp"
        , "asf"
        , "avi"
        , "flv"
        , "m4u"
        , "m4v"
        , "mov"
        , "movie"
        , "mp2"
        , "mp4"
        , "mpa"
        , "mpe"
        , "mpeg"
        , "mpg"
        , "wmv"
        , "mkv"
    };
    
    /**
     * Public here, unlike the private picture default. It is returned by getDefaultMimeType.
     */
    public static final String DEFAULT_MIMETYPE = "video/mp4";
    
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
        return "videos";
    }

    /**
     * True, so videos get thumbnails and preview, while the two preview-screen flags below stay
     * false.
     */
    @Override
    public boolean supportsThumbnailAndPreview() {
        return true;
    }
    
    @Override
    public boolean isItemZoomableInPreviewScreen() {
        return false;
    }
    
    @Override
    public boolean getUseFullSizeItemInPreviewScreen() {
        return false;
    }
    
    @Override
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new VideoTupleFiller(folders, mediaUtils);
    }
    
    @Override
    public String getDefaultMimeType() {
        return DEFAULT_MIMETYPE;
    }
    
    /**
     * The override must accept placeTaken but does not use it, since getVideosMetadataInfo takes
     * only the item and the localization.
     */
    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, 
                                              Localization localization) {
        return TupleUtils.getVideosMetadataInfo(item, localization);
        
    }
    
    /**
     * Returns true so callers start casting as soon as a video is opened.
     */
    @Override
    public boolean autoCastOnOpen() {
        return true;
    }
    
    @Override
    public OpenItemScreenController createOpenItemScreenController() {
        return new OpenVideoScreenController();
    }
    
    /**
     * Returns true so the cast path uses the full binary for videos.
     */
    @Override
    public boolean getCastFullBinary() {
        return true;
    }
    
    /**
     * Returns true to use three state preview screen animation.
     */
    @Override
    public boolean isActionBarHideable() {
        return true;
    }

}
