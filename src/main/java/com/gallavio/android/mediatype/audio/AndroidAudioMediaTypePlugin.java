/*
 * Android side of the audio media type: it names the public music directory and the MediaStore
 * audio URI as defaults, and maps each view kind to an audio thumbnail view. It also creates the
 * audio content resolver for a given context. fillItemWithMetadata reads the tags of an item's
 * file and copies the non-empty ones into the item's track fields, falling back to the file name
 * for the title.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.audio.AudioMediaTypePlugin;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;

public class AndroidAudioMediaTypePlugin extends AudioMediaTypePlugin {

    @Override
    public File getLocalDefaultDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    @Override
    public Object createItemPreviewFragment(Tuple item) {
        return new SourceHolderFragment();
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        // The screen is cast to Activity, so each of these factory methods needs a Screen that is
        // an Activity or it throws ClassCastException.
        return new AudioSquareThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        return new AudioOperationThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        return new AudioSquareThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new AudioRowThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        return new AudioLabelThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        // Audio has no cover view, so callers receive null.
        return null;
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        // The same square view used for mosaic and grid, with marks turned off.
        return new AudioSquareThumbnailView((Activity) screen).withMarksDisabled();
    }

    @Override
    public Object getMediaProviderUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object platformContext) {
        // platformContext must be an Android Context.
        return new AudioMediaTypeContentResolver(controller, (Context) platformContext);
    }

    /**
     * Fills the track fields of item from the tags of the file at its item_path and returns null,
     * so no commit callback is handed back. Only non-empty values are written, so a missing tag
     * leaves that field as it was.
     */
    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(
            Tuple item,
            File targetFile,
            boolean invalidateThumbnailCache,
            boolean extractMetadata,
            ThumbnailsFactory thumbnailsFactory) {

        // Get the item path without the scheme part if present
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        String name = item.getStringField(item.getColIndexOrThrow("name"));
        // The scheme is removed so the metadata reader gets a plain file system path.
        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        // Read metadata
        String title = null;
        String album = null;
        String artist = null;
        String duration = null;
        String trackNumber = null;
        String genre = null;
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        // A null result leaves every tag value null, so only the title fallback can apply.
        MediaUtils.MusicContentMetadata metadata = mediaUtils.getMusicMetadata(itemPath);

        if (metadata != null) {
            title = metadata.title;
            album = metadata.album;
            artist = metadata.artist;
            duration = metadata.duration;
            trackNumber = metadata.trackNumber;
            genre = metadata.genre;
        }

        // Example: with no title tag and name "song.live.mp3", the title becomes "song.live".
        if (StringUtil.isNullOrEmpty(title)) {
            title = stripExtension(name);
        }

        addFieldIfNotEmpty(item, "trackTitle", title);
        addFieldIfNotEmpty(item, "trackAlbum", album);
        addFieldIfNotEmpty(item, "trackArtist", artist);
        addFieldIfNotEmpty(item, "trackNumber", trackNumber);
        addFieldIfNotEmpty(item, "trackGenre", genre);
        
        // An empty or missing duration leaves trackDuration untouched, while text that is not a
        // number, such as "abc", writes 0.
        if(StringUtil.isNotNullNorEmpty(duration)) {
            long durationInt = 0L;
            try {
                durationInt = Long.parseLong(duration);
            } catch (Exception e) {
                // not a number
            }
            item.setField(item.getColIndexOrThrow("trackDuration"), durationInt);
        }

        return null;
    }

    private void addFieldIfNotEmpty(Tuple item, String fieldName, String value) {
        if (StringUtil.isNotNullNorEmpty(value)) {
            item.setField(item.getColIndexOrThrow(fieldName),
                    value);
        }
    }

    /**
     * Cuts from the last dot on. Null or empty input gives null, and a name without a dot is
     * returned as is. ".hidden" gives "", which addFieldIfNotEmpty then skips.
     */
    private String stripExtension(String filename) {
        // strip everything from the last '.' on
        String name = filename;
        if (StringUtil.isNullOrEmpty(name)) {
            name = null;
        } else {
            int dot = name.lastIndexOf(".");
            if (dot != -1) {
                name = name.substring(0, dot);
            }
        }
        return name;
    }

    @Override
    public int getChromeCastMediaType() {
        return 3;
    }

}
