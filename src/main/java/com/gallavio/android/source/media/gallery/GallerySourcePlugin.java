/*
 * Configures the device gallery as a media source. It scans and monitors the DCIM buckets and
 * stores downloaded pictures and videos in the default directories of the picture and video media
 * type plugins. It orders items by creation date and supplies the gallery's detailed,
 * selective-upload and labels views. Item metadata comes from a factory chosen by media type and
 * origin: the constructor builds the table, getMetadataInfo reads it, and the media type plugin's
 * factory is the fallback. Most other overrides return fixed values that turn features of the base
 * MediaSourcePlugin on or off.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.source.media.CameraMediaStorageHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.GalleryMetadata;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.CreationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxPicturesMetadataItemInfoFactory;
import com.gallavio.client.source.origin.dropbox.DropboxVideosMetadataItemInfoFactory;
import com.gallavio.client.source.origin.facebook.FacebookMetadataItemInfoFactory;
import com.gallavio.client.source.origin.facebook.FacebookVideoMetadataItemInfoFactory;
import com.gallavio.client.source.origin.gmail.GmailPicturesMetadataItemInfoFactory;
import com.gallavio.client.source.origin.gmail.GmailVideosMetadataItemInfoFactory;
import com.gallavio.client.source.origin.instagram.InstagramMetadataItemInfoFactory;
import com.gallavio.client.source.scanner.NumberOfItemToImport;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GallerySourcePlugin extends MediaSourcePlugin {

    /**
     * Returned unchanged by computeSortOrder as the sort key name.
     */
    private final String GALLERY_SORT_ORDER = "creationdate";

    /**
     * Two-level lookup: the outer key is a media type ("picture" or "video"), the inner key an
     * origin name. It is filled only in the constructor and read only by getMetadataInfo.
     */
    private final Map<String, Map<String, MetadataItemInfoFactory>> metadataItemInfoFactories;

    public GallerySourcePlugin() {
        super(RefreshablePluginManager.GALLERY_ID, "gallery");
        metadataItemInfoFactories = new HashMap<String, Map<String, MetadataItemInfoFactory>>();
        // One picture factory per origin listed in getSupportedOrigins, each given the origin
        // record that getOriginMetadataHandler returns for the same name.
        Map<String, MetadataItemInfoFactory> picsMetadataItemInfoFactoryMap = new HashMap<String, MetadataItemInfoFactory>();
        picsMetadataItemInfoFactoryMap.put("facebook",
                new FacebookMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("facebook")));
        picsMetadataItemInfoFactoryMap.put("dropbox",
                new DropboxPicturesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
        picsMetadataItemInfoFactoryMap.put("gmail",
                new GmailPicturesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("gmail")));
        picsMetadataItemInfoFactoryMap.put("instagram",
                new InstagramMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("instagram")));
        // Video factories for the same four origins; Instagram reuses the picture factory class,
        // while the other three have video-specific classes.
        Map<String, MetadataItemInfoFactory> vidsMetadataItemInfoFactoryMap = new HashMap<String, MetadataItemInfoFactory>();
        vidsMetadataItemInfoFactoryMap.put("facebook",
                new FacebookVideoMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("facebook")));
        vidsMetadataItemInfoFactoryMap.put("dropbox",
                new DropboxVideosMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
        vidsMetadataItemInfoFactoryMap.put("gmail",
                new GmailVideosMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("gmail")));
        vidsMetadataItemInfoFactoryMap.put("instagram",
                new InstagramMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("instagram")));
        // These outer keys match the values of getSapiMediaTypes, so each media type this source
        // reports has its own inner map.
        metadataItemInfoFactories.put("picture", picsMetadataItemInfoFactoryMap);
        metadataItemInfoFactories.put("video", vidsMetadataItemInfoFactoryMap);
    }

    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, Localization localization) {
        // This column lookup is outside any try, so a tuple without a media_type column makes the
        // method throw, while a missing origin column below is tolerated.
        String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));
        if (metadataItemInfoFactories.containsKey(mediaType)) {
            // Origin stays null when the column is absent or the read throws; the exception is
            // swallowed so such items fall through to the default factory.
            String origin = null;
            try {
                origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
            } catch (Exception e) {}

            // Example: a video tuple with origin "dropbox" resolves to
            // DropboxVideosMetadataItemInfoFactory, while a picture with an origin not in the map
            // gets a null factory and falls through.
            if (StringUtil.isNotNullNorEmpty(origin)) {
                MetadataItemInfoFactory factory = metadataItemInfoFactories.get(mediaType).get(origin);
                if (factory != null) {
                    return factory.getMetadataInfo(item, placeTaken, localization);
                }
            }
        }
        // Fallback for unknown media types, null or empty origins and origins without a factory:
        // the media type plugin picks the factory from the item itself.
        return MediaTypePluginManager.getMetadataItemInfoFactory(item).getMetadataInfo(item, placeTaken, localization);
    }

    /**
     * Returns the list of supported origins
     * @return supported origins for this source
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        // Same four names as the keys of the inner factory maps; an origin listed here but absent
        // there gets only the default metadata.
        Vector<String> origins = new Vector<String>();
        origins.add("facebook");
        origins.add("dropbox");
        origins.add("gmail");
        origins.add("instagram");

        return origins;
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // Media types reported for this source; they match the outer keys of
        // metadataItemInfoFactories.
        Vector<String> origins = new Vector<String>();
        origins.add("picture");
        origins.add("video");
        return origins;
    }

    @Override
    public String getLabelType() {
        return "gallery";
    }

    @Override
    public String getLabelCoverMediaType() {
        return "picture";
    }

    @Override
    public String computeSortOrder() {
        return GALLERY_SORT_ORDER;
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);
        // Mark the setup of this source as complete
        getConfig().sourceSetupCompleted();
    }

    @Override
    public boolean shallCheckForUnprotectedItems() {
        return true;
    }

    @Override
    public NumberOfItemToImport getNumberOfItemsToImportOnFirstScan() {
        // The first scan imports only a fixed count of items, here five.
        return NumberOfItemToImport.createInstanceForNumberOfItems(5);
    }

    @Override
    public boolean getSupportsPostToFamilyHub() {
        return true;
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public Widget createSourceDetailedWidget() {
        return new GalleryChronologicalView();
    }

    @Override
    public Widget createSourceSelectiveUploadWidget() {
        return new GallerySelectiveUploadView();
    }

    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new GalleryMetadata();
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table dataTable) {
        // The source's detailed view lists newest items first, while label contents below are
        // listed oldest first.
        return CreationDateOrderedView.createDescending(dataTable, this, controller);
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table dataTable) {
        return CreationDateOrderedView.createAscending(dataTable, this, controller);
    }

    @Override
    public boolean supportsItemCast() {
        return true;
    }

    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return true;
    }

    @Override
    public Vector<String> getDirectoriesToScan() {
        // Scanning covers only the DCIM buckets; monitoring below adds the base class's
        // directories as well.
        Vector<String> directoriesToScan = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToScan.addAll(mediaUtils.getDCIMBuckets());
        return directoriesToScan;
    }

    @Override
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToMonitor.addAll(mediaUtils.getDCIMBuckets());
        // DCIM buckets come first, then the inherited directories; a Vector keeps duplicates, so a
        // path present in both lists appears twice.
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        return directoriesToMonitor;
    }

    @Override
    public Vector<String> getStoragesToMonitor() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        return mediaUtils.getAllStorageCardsAvailable();
    }

    @Override
    public String getDefaultStoreToDirectory() {
        File directory = MediaTypePluginManager.getMediaTypePlugin("picture").getLocalDefaultDirectory();
        return checkDirectory(directory);
    }

    @Override
    public Vector<String> getStoreToDirectories() {
        // Picture directory first, then video; each is left out when checkDirectory yields null,
        // so the result holds zero, one or two entries.
        String picsDirectory = checkDirectory(MediaTypePluginManager.getMediaTypePlugin("picture").getLocalDefaultDirectory());
        String vidsDirectory = checkDirectory(MediaTypePluginManager.getMediaTypePlugin("video").getLocalDefaultDirectory());

        Vector<String> directories = new Vector<String>();
        if (picsDirectory != null) {
            directories.add(picsDirectory);
        }
        if (vidsDirectory != null) {
            directories.add(vidsDirectory);
        }
        return directories;
    }

    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
        return new CameraMediaStorageHandler(getAppContext(), this, controller.getMediaUtils());
    }

    @Override
    protected long getMaxItemSize() {
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return true;
    }

    @Override
    public boolean haveGeolocalization() {
        return true;
    }

    @Override
    public boolean haveTags() {
        return true;
    }

    @Override
    public boolean hasFace() {
        return true;
    }

    @Override
    public String[] createDataProjection() {
        // Columns read for each grid item; each name has a matching key in
        // createDataProjectionMap.
        return new String[]{"_id", "media_type", "thumbnail_aspect_ratio"};
    }

    @Override
    public Map<String, String> createDataProjectionMap() {
        Map<String, String> projectionMap = new HashMap<String, String>();
        // The table's id column is exposed under the alias _id, while the other two columns keep
        // their names.
        projectionMap.put("_id", "id AS _id");
        projectionMap.put("media_type", "media_type");
        projectionMap.put("thumbnail_aspect_ratio", "thumbnail_aspect_ratio");
        return projectionMap;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    public LabelsView createSourceLabelsView() {
        // LabelsFragment receives its settings through these string keys: this source's plugin id,
        // labels of default and shared origin, a detailed album provider and a grid layout.
        final Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", this.getId());
        LabelsFragment labelFragment = new LabelsFragment();
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[] {Labels.Origin.DEFAULT.toString(),
                Labels.Origin.SHARED.toString()});
        args.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        args.putString("EXTRA_LAYOUT_TYPE", "GRID");
        // The minimum cell size is the common preview width dimension resource, converted to
        // pixels.
        args.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE",
                getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width));
        labelFragment.setArguments(args);
        return labelFragment;
    }

}
