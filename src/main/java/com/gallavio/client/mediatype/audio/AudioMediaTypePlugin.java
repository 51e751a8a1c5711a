/*
 * Describes the audio media type: the type names, the "music" tag and the extensions mp3, aac and
 * m4a. Audio items get no thumbnail, zoom or full-size preview. Their database rows are filled
 * from synced metadata by AudioTupleFiller, and OpenTrackScreenController opens them. The class is
 * abstract, so it is used through a concrete subclass.
 */
package com.gallavio.client.mediatype.audio;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.util.MediaUtils;

/**
 * Audios media type plug-in 
 */
public abstract class AudioMediaTypePlugin extends MediaTypePlugin {
    
    public static final String MEDIA_TYPE = "audio";
    public static final String MEDIA_TYPE_MULTIPLE = "audios";

    /**
     * Lower-case extensions with no leading dot. getFileExtensions returns this same array
     * instance, so a change to it is seen by every caller.
     */
    public static final String[] FILE_EXTENSIONS = {
        "mp3"
        , "aac"
        , "m4a"
    };
    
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
        return "music";
    }
    
    /**
     * Audio has no thumbnail or preview, and the two preview-screen flags below are false to
     * match.
     */
    public boolean supportsThumbnailAndPreview() {
        return false;
    }

    public boolean isItemZoomableInPreviewScreen() {
        return false;
    }

    public boolean getUseFullSizeItemInPreviewScreen() {
        return false;
    }
    
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new AudioTupleFiller(folders, mediaUtils);
    }
    
    public OpenItemScreenController createOpenItemScreenController() {
        return new OpenTrackScreenController();
    }
}
