/*
 * Defines the music source. It plugs the background-linked player, the full, selective-upload and
 * artist views, and music metadata and ordered views into the MediaSourcePlugin base, and fixes
 * its options such as list layout, no casting and no import on the first scan. Metadata info for
 * an item is chosen by the item's origin column, with a per-origin factory for dropbox and gmail
 * and the base behaviour for anything else. The default storage directory comes from the audio
 * media type plugin, and the search filters match AAC and MP3 by extension.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.ArtistFullView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.metadata.MusicMetadata;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.MusicOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxMusicMetadataItemInfoFactory;
import com.gallavio.client.source.origin.gmail.GmailMusicMetadataItemInfoFactory;
import com.gallavio.client.source.scanner.NumberOfItemToImport;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Android implementation of the Music SourcePlugin
 */
public class MusicSourcePlugin extends MediaSourcePlugin {

    /**
     * Maps an origin name to the factory that builds metadata info for items from that origin;
     * filled once in the constructor with the same two origins that getSupportedOrigins lists.
     */
    private final Map<String, MetadataItemInfoFactory> originBasedMetadataItemInfoFactory = new HashMap<String, MetadataItemInfoFactory>();
    
    public MusicSourcePlugin() {
        super(RefreshablePluginManager.MUSIC_ID, "music");
        originBasedMetadataItemInfoFactory.put("dropbox",
                new DropboxMusicMetadataItemInfoFactory(
                        getOriginMetadataHandler().getMetadataOrigin("dropbox")));
        originBasedMetadataItemInfoFactory.put("gmail",
                new GmailMusicMetadataItemInfoFactory(
                        getOriginMetadataHandler().getMetadataOrigin("gmail")));
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        // Playback goes through a player bound to the background music service, so music keeps
        // playing when the user leaves the source screens.
        return new LinkToBackgroundMediaPlayer(controller, this);
    }

    @Override
    public Widget createSourceDetailedWidget() {
        return new MusicFullView();
    }

    @Override
    public Widget createSourceSelectiveUploadWidget() {
        return new MusicSelectiveUploadView();
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);
        // Setup is marked as completed only after the base init has run.
        getConfig().sourceSetupCompleted();
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        Vector<String> origins = new Vector<String>();
        origins.add("dropbox");
        origins.add("gmail");
        return origins;
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        Vector<String> origins = new Vector<String>();
        // The only media type this source reports is "audio".
        origins.add("audio");
        return origins;
    }

    @Override
    public String getLabelType() {
        return "music";
    }

    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item,
            String dateColumnName, Localization localization) {
        String origin = null;
        // Any failure here, such as the table having no origin column, leaves origin null, so the
        // base behaviour is used.
        try {
            origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
        } catch (Exception e) {}
        // For example, origin "dropbox" uses the Dropbox factory, while "gmail" maps to the Gmail
        // one; an empty or unknown origin, or one with no factory, falls through to the base
        // implementation.
        if (StringUtil.isNotNullNorEmpty(origin)) {
            MetadataItemInfoFactory factory = originBasedMetadataItemInfoFactory.get(origin);
            if (factory != null) {
                return factory.getMetadataInfo(item, dateColumnName, localization);
            }
        }
        return super.getMetadataInfo(item, dateColumnName, localization);
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    /**
     * Creates a music metadata
     */
    protected MediaMetadata createMediaMetadata() {
        return new MusicMetadata();
    }

    /**
     * Creates a new music ordered view
     */
    public MediaOrderedView createDetailedMediaOrderedView(Table table) {
        return new MusicOrderedView(table, this, controller);
    }

    @Override
    public Widget createArtistsWidget() {
        return new ArtistFullView();
    }

    @Override
    public boolean supportsItemCast() {
        return false;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault(){
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public boolean shallCheckForUnprotectedItems() {
        return true;
    }
    
	/**
	 * No items are imported on the first scan
	 */
	@Override
	public NumberOfItemToImport getNumberOfItemsToImportOnFirstScan() {
		return NumberOfItemToImport.createInstanceForNoItems();
	}

    @Override
    public String getDefaultStoreToDirectory() {
        // The default directory is the local default of the audio media type plugin, returned
        // after checkDirectory has processed it.
        File directory = MediaTypePluginManager.getMediaTypePlugin("audio")
                                               .getLocalDefaultDirectory();

        return checkDirectory(directory);
    }

    @Override
    public Vector<String> getStoreToDirectories() {
        // The list always holds exactly one entry, the default directory.
        Vector<String> directories = new Vector<String>(1);
        directories.add(getDefaultStoreToDirectory());
        return directories;
    }

    @Override
    protected long getMaxItemSize() {
        // The size limit comes from the customization and is the same for every music item.
        return customization.getMaxAllowedFileSizeForItems();
    }



    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        List<ExtensionsFilter> list = new ArrayList<ExtensionsFilter>();
        // Labels and extension lists come from Android resources, read through the app-wide
        // controller's customization, which must be an AndroidCustomization.
        AndroidCustomization androidCustomization =
                (AndroidCustomization) Controller.getInstance().getCustomization();
        // Two filters are built, AAC and MP3, each with its own label and extension array and the
        // same search icon.
        list.add(new ExtensionsFilter(androidCustomization.readString(R.string.filter_by_extension_aac),
                R.drawable.search_musicfile,
                androidCustomization.readStringArray(R.array.extensions_aac)));
        list.add(new ExtensionsFilter(androidCustomization.readString(R.string.filter_by_extension_mp3),
                R.drawable.search_musicfile,
                androidCustomization.readStringArray(R.array.extensions_mp3)));
        return list;
    }
}
