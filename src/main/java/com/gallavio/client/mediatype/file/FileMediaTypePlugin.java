/*
 * Describes the generic file media type: the names "file" and "files", the "files" tag, and the
 * inherited ALL_EXTENSIONS list instead of a list of its own. Files get no thumbnail, zoom or
 * full-size preview. Rows are filled by the plain BaseTupleFiller, with no type-specific metadata,
 * and OpenFileScreenController opens an item.
 */
package com.gallavio.client.mediatype.file;

import com.gallavio.client.controller.OpenFileScreenController;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.mediatype.BaseTupleFiller;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.util.MediaUtils;

/**
 * Media type plug-in for Files 
 */
public abstract class FileMediaTypePlugin extends MediaTypePlugin {

    public static final String MEDIA_TYPE = "file";
    public static final String MEDIA_TYPE_MULTIPLE = "files";

    @Override
    public String getMediaType() {
        return MEDIA_TYPE;
    }
    
    @Override
    public String getMediaTypeMultiple() {
        return MEDIA_TYPE_MULTIPLE;
    }
    
    @Override
    public String getTag() {
        return "files";
    }
    /**
     * Returns the shared ALL_EXTENSIONS array rather than a type-specific list like the audio,
     * picture and video plug-ins use.
     */
    public String [] getFileExtensions() {
        return ALL_EXTENSIONS;
    }

    public boolean supportsThumbnailAndPreview() {
        return false;
    }

    public boolean isItemZoomableInPreviewScreen() {
        return false;
    }

    public boolean getUseFullSizeItemInPreviewScreen() {
        return false;
    }
    
    /**
     * There is no subclass filler here, so only the columns BaseTupleFiller handles are set for
     * files.
     */
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new BaseTupleFiller(folders, mediaUtils);
    }
    
    @Override
    public OpenItemScreenController createOpenItemScreenController() {
        return new OpenFileScreenController();
    }
    
}
