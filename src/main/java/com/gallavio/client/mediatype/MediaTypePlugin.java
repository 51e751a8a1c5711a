package com.gallavio.client.mediatype;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.local.DefaultLocalUpdateDetectionPolicy;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.local.LocalUpdateDetectionPolicy;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.TupleUtils;

import java.io.File;
import java.util.List;

/**
 * Base class of the plugins that provide the media type specific behaviour.
 */
public abstract class MediaTypePlugin implements MetadataItemInfoFactory {

    /**
     * Matched by reference in MediaTypePluginManager.getFileMediaType. A plugin whose
     * getFileExtensions returns this exact array becomes the fallback for any unmatched extension;
     * a separate empty array matches nothing.
     */
    public static String [] ALL_EXTENSIONS = new String [0];

    // Each platform may want to specify some additional "tag" for this media type...
    public String getTag() {
        // The default is an empty tag, meaning no platform-specific tag.
        return "";
    }

    /**
     * Creates a factory of thumbnail views. A factory is sufficient for now, since
     * all the screen/button specific information is in the screen as well. If we ever
     * need more configuration here, we can probably define some kind of "plugin
     * configuration object" that we can pass as an argument to all the methods.
     */
    public ThumbnailViewFactory createThumbnailViewFactory(final Screen screen) {
        // Each factory method forwards to the matching ...FromScreen method with the screen
        // captured here, so all views built by one factory share that screen.
        return new ThumbnailViewFactory() {
            public ThumbnailView createGridThumbnailView() {
                return createGridThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createListThumbnailView() {
                return createListThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createLabelThumbnailView() {
                return createLabelThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createCollaborativeLabelThumbnailView() {
                return createCollaborativeLabelThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createMosaicThumbnailView() {
                return createMosaicThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createFamilyThumbnailView() {
                return createFamilyThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createCoverThumbnailView() {
                return createCoverThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createOperationsThumbnailView() {
                return createOperationsThumbnailViewFromScreen(screen);
            }
        };
    }

    /**
     * Implementations decide whether thumbnail and preview handling applies to this media type.
     */
    public abstract boolean supportsThumbnailAndPreview();

     /** Create a media type specific version of the view used to display the item in a grid we are
     *  enforcing all the elements that are not media type specific to be defined in the ThumbnailView class
     *  and all the media type specific properties to be on the MediaThumbnailView (or one of its extensions)
     */
    public abstract ThumbnailView createGridThumbnailViewFromScreen(Screen screen);

    /** Create a media type specific version of the view used to display the item in a list.
     *  see createGridThumbnailView for details
     */
    public abstract ThumbnailView createListThumbnailViewFromScreen(Screen screen);

    /**
     * Creates a media type specific version of the view used to display an item in
     * a label (by itself, without thumbnail).
     */
    public abstract ThumbnailView createLabelThumbnailViewFromScreen(Screen screen);

    /**
     * Creates a media type specific version of the view used to display an item in
     * the collaborative content label (by itself, without thumbnail).
     */
    public ThumbnailView createCollaborativeLabelThumbnailViewFromScreen(Screen screen) {
        // By default we reuse the label thumbnail view
        return createLabelThumbnailViewFromScreen(screen);
    };

    /** Create a media type specific version of the view used to display the item in a mosaic
     *  see createGridThumbnailView for details
     */
    public abstract ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen);

    /**
     * Creates a  media type specific version of the view used to display an item family icon
     */
    public abstract ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen);

    /**
     * Creates a  media type specific version of the view used to display an item cover icon
     */
    public abstract ThumbnailView createCoverThumbnailViewFromScreen(Screen screen);

    /**
     * Creates a  media type specific version of the view used to display an item the operations
     * status icon
     */
    public abstract ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen);

    /**
     * The default null means this media type has no content resolver.
     */
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object context) {
        return null;
    }
    
    /**
     * Called through MediaTypePluginManager.createTupleFiller for the type returned by
     * getMediaType.
     */
    public abstract TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils);

    /**
     *
     * @return the name of the media type: images, videos, music
     */
    public abstract String getMediaType();

    /**
     *
     * @return the multiple form of the media type: images, videos, music
     */
    public abstract String getMediaTypeMultiple();


    /**
     * Return the list of extensions for media type files
     */
    public abstract String[] getFileExtensions();

    /*
     * Object used to reference the Content Provider for the specific media type.
     * It can be a Content URI on Android and a String URI on iOS (i.e.Ipod library URI)
     * that will be used to perform the media provider operations like getting the gallery
     * of items and get information/content from the interested items.
     */
    public Object getMediaProviderUri() {
        // The default null means no media provider is referenced for this type.
        return null;
    }

    /**
     * Object used to reference the provider for the thumbnails of the specific media type.
     * It can be a Content URI on Android and a String URI on iOS (i.e.Ipod library URI)
     *
     * This uri is used to perform operations in order to retrieve all the native thumbnails
     * of all the items and get information/content from the specific thumbnail.
     *
     * @return thumbnail provider uri or null if the media type doesn't support any thumbnail
     *         natively.
     */
    public Object getThumbnailsProviderUri() {
        // The default null means no native thumbnails for this type.
        return null;
    }

    /**
     * The name of the field used to return the id of the thumbnail which matches the
     * image id of a media item
     * 
     * @return thumbnail provider field name or null if the media type doesn't support
     *          a thumbnail at all.
     */
    public String getThumbnailsProviderItemIdColumn() {
       return null;
    }

    /**
     * The name of the field used to return the path of the thumbnail which matches the
     * image id of a media item
     *
     * @return thumbnail provider field name or null if the media type doesn't support
     *          a thumbnail at all.
     */
    public String getThumbnailsProviderDataColumn() {
        return null;
    }

    /**
     * creates a thumbnail for the given media file
     *
     * @param mediaUtils a MediaUtils object
     *
     * @param inFile input file name
     *
     * @param maxWidth the maximum allowed thumbnail width
     *
     * @param maxHeight the maximum allowed thumbnail height
     *
     * @param cropToSquareShape true if the thumbnail must be cropped to a square
     *
     * @param outThumbnailInfo output information about the created thumbnail
     *
     * @return true if thumbnail creation has been executed, false otherwise.
     */
    public boolean createThumbnail(MediaUtils mediaUtils, String inFile, int maxWidth, int maxHeight, boolean cropToSquareShape,
                                    ThumbnailCreationInfo outThumbnailInfo) {
        // The default creates nothing, leaves outThumbnailInfo untouched and reports false.
        return false;
    }


    public abstract boolean getUseFullSizeItemInPreviewScreen();

    public abstract boolean isItemZoomableInPreviewScreen();

    /**
     * This method returns normal/ideal default directory for this media type items.
     * The returned path is not guaranteed to be valid/used for this local media type.
     * An application concrete implementation can return a different directory.
     *
     * Ex. the default directory for videos in iOS is the root of the ipod library as it is
     * managed by the assets library.
     *
     */
    public abstract File getLocalDefaultDirectory();

    /**
     *
     * @return The LocalUpdateDetectionPolicy for this media type
     */
    public  LocalUpdateDetectionPolicy getSourceLocalUpdateDetectionPolicy() {
        // A new policy instance is returned on every call.
        return new DefaultLocalUpdateDetectionPolicy();
    }

    /**
     * Returns the MetadataItemInfoFactory for this media type plugin.
     *
     * @return The MetadataItemInfoFactory for this media type
     */
    public MetadataItemInfoFactory getMetadataItemInfoFactory() {
        // The plugin itself acts as the factory, so overriding getMetadataInfo changes what this
        // returns.
        return this;
    };

    /**
     * Generates a list of MetadataItemInfo from a populated Tuple
     *
     * @param item the tuple filled with a metadata item object
     * @param placeTaken the place where the item was taken, or null
     * @param localization the localization object set
     *
     * @return a list of metadata information object
     */
    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, Localization localization) {
        // By default only the basic metadata is listed; placeTaken is not used.
        return TupleUtils.getBasicMetadataInfo(item, localization);
    }

    /*
    * Default type to use for this media type if the item doesn't provide one.
    * For example use image/* for images or video/* for videos.
    */
    public String getDefaultMimeType() {
        return null;
    }

    /**
     * Tells if this item's metadata needs to be refreshed after
     * uploading it.
     * This may be true if the format supports metadata (e.g: EXIF for images), so
     * we need to load the updated metadata from the server.
     *
     * This method gets called after uploading an item.
     * 
     * @param item the fully populated tuple of the uploaded item
     *
     * @return true if the metadata must be loaded again from the server, false otherwise.
     */
    public boolean requiresMetadataRefreshFromServer(Tuple item) {
        // By default no refresh from the server is requested after upload.
        return false;
    }

    /**
     * This method is called from the LocalItemMetadataFiller to allow a media type plugin to parse
     * and store the item binary content on the tuple.
     * If this method returns null the LocalItemMetadataFiller will do its normal processing flow.
     * @param item the tuple filled with a metadata item object
     * @param file the file with the binary item content
     * @param isNewItem true if the item is new
     * @param contentUpdated true if the item content has been updated
     * @param thumbnailsFactory a thumbnails factory to build a proper thumbnail compliant with
     *                          current platform specification
     * @return a callback, or null
     */
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item,
                                                          File file,
                                                          boolean isNewItem,
                                                          boolean contentUpdated,
                                                          ThumbnailsFactory thumbnailsFactory) {
        // Returning null lets LocalItemMetadataFiller run its normal flow.
        return null;
    }


    /**
     * Return the chrome cast media type for this item
     *
     * @return  -1 if error/not valid or another media type value
     */
    public int getChromeCastMediaType() {
        // -1 marks this type as not castable unless a subclass overrides it.
        return -1;
    }

    /**
     * Flag used to know if this type of item can be automatically cast on the Chrome TV on open (if casting).
     *
     * @return True if the plugin supports autocasting a media item.
     */
    public boolean autoCastOnOpen() {
        return true;
    }

    /**
     * Flag used to know if this type of item can send full binary to the Chrome Cast
     *
     * @return True if true full binary must be sent to the Chrome Cast.
     */
    public boolean getCastFullBinary() {
        return false;
    }


    /**
     * Returns the estimated content size of the item when shared.
     * 
     * @param media
     * @return the size of the item
     */
    public long estimateContentSizeForSharing(Tuple media) {
        // Reads a fixed column position instead of looking up a name, so it depends on the tuple's
        // column order. The stored value is returned as the estimate unchanged.
        return media.getLongField(23);
    }

    /**
     * Indicates if the the action bar should hide on screen touch. This is useful
     * when the preview item is fullscreen and should not allow to interact with
     * the edges of the screen.
     */
    public boolean isActionBarHideable() {
        return false;
    }
    
    public abstract Object createItemPreviewFragment(Tuple item);

    public abstract Object createCollectionItemPreviewFragment();
    
    public abstract OpenItemScreenController createOpenItemScreenController();
}
