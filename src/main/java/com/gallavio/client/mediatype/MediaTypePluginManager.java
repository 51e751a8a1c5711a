/*
 * Keeps one static registry of media type plugins, keyed by each plugin's getMediaType value, and
 * routes lookups from type strings, files and tuples to the matching plugin. Plugins must be added
 * with registerPlugin before any lookup can find them, and dispose empties the registry for every
 * caller at once. Most helpers return null when the type is null or no plugin is registered for
 * it.
 */
package com.gallavio.client.mediatype;

import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaTypePluginManager {

    public static final String MUSIC_TAG = "music";
    public static final String VIDEOS_TAG = "videos";
    public static final String  PICTURES_TAG ="pictures";
    public static final String  FILES_TAG ="files";

    static final String TAG_LOG = "MediaTypePluginManager";

    /**
     * Key is the plugin's own getMediaType result, so lookups must use that exact string; the map
     * is a plain HashMap shared by all static methods.
     */
    static final Map<String, MediaTypePlugin> plugins = new HashMap<String, MediaTypePlugin>();

    public static void dispose() {
        plugins.clear();
    }

    public static void registerPlugin(MediaTypePlugin plugin) {
        // A second plugin reporting the same media type replaces the first one.
        plugins.put(plugin.getMediaType(), plugin);
    }

    public static MediaTypePlugin getMediaTypePlugin(String type) {
        if(type == null) {
            return null;
        }
        return plugins.get(type);
    }

    /**
     *
     * @return the multiple form of the media type, or null if no plugin is registered for it
     */
    public static String getMediaTypeMultiple(String type) {
        String res = null;
        if(type != null) {
            MediaTypePlugin plugin = getMediaTypePlugin(type);
            if(plugin != null) {
                res = plugin.getMediaTypeMultiple();
            }
        }
        return res;
    }

    public static String[] getFileExtensions(String type) {
        String [] res = null;
        if(type != null) {
            MediaTypePlugin plugin = getMediaTypePlugin(type);
            if(plugin != null) {
                res = plugin.getFileExtensions();
            }
        }
        return res;
    }

    /**
     * Matches the file name's extension case-insensitively against each plugin's list, e.g.
     * "photo.JPG" gives "jpg", which matches a plugin listing "JPG". If no list matches, the
     * ALL_EXTENSIONS plugin is the fallback, and null results when there is none.
     */
    public static String getFileMediaType(File file) {
        String res = null;

        if (file != null) {
            // Get the extension
            String extension = PlatformFactory.createMimeTypeMap().getFileExtensionFromUrl(file.getName());

            // Extract the possible affected plugins and filter
            MediaTypePlugin defaultPlugin = null;

            for (MediaTypePlugin amplugin: plugins.values()) {
                // ALL_EXTENSIONS special plugin
                String [] pluginextensions = amplugin.getFileExtensions();
                // Reference comparison: only a plugin returning the shared ALL_EXTENSIONS array
                // itself is treated as the fallback. Another empty array simply matches nothing.
                if (pluginextensions == MediaTypePlugin.ALL_EXTENSIONS) {
                    defaultPlugin = amplugin;
                } else {
                    for (String aplext: amplugin.getFileExtensions()) {
                        if (aplext.equalsIgnoreCase(extension)) {
                            // Returns on the first match; which plugin is seen first follows
                            // HashMap iteration order.
                            return amplugin.getMediaType();
                        }
                    }
                }
            }

            if (res == null && defaultPlugin != null) {
                // No specific plugin for this extension, apply the default..
                res = defaultPlugin.getMediaType();
            }
        }

        return res;
    }


    public static MediaTypePlugin getMediaTypePluginForItem(Tuple mediaTuple) {
        String mediaType = null;
        if(mediaTuple != null) {
            // A null or undefined media_type value becomes null, which getMediaTypePlugin maps to
            // a null plugin.
            mediaType = mediaTuple.getStringFieldOrNullIfUndefined(mediaTuple.getColIndexOrThrow("media_type"));
            return getMediaTypePlugin(mediaType);
        }
        return null;
    }

    public static MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple mediaTuple) {
        // The plugin is returned as the factory because MediaTypePlugin implements
        // MetadataItemInfoFactory; by default it returns itself from getMetadataItemInfoFactory.
        return getMediaTypePluginForItem(mediaTuple);
    }

    public static ThumbnailViewFactoryProvider createThumbnailViewFactoryProvider(final Screen screen) {

        return new ThumbnailViewFactoryProvider() {
            // The plugin is looked up on each call, so a plugin registered after the provider is
            // created is still found. An unknown type is logged and yields a null factory.
            public ThumbnailViewFactory getThumbnailViewFactoryForType(String type) {
                MediaTypePlugin plugin = getMediaTypePlugin(type);
                ThumbnailViewFactory factory = null;
                if(plugin != null) {
                    factory = plugin.createThumbnailViewFactory(screen);
                } else {
                    Log.error(TAG_LOG, "Cannot find plugin for type: "+type);
                }
                return factory;
            }
        };
    }

    /**
     * The plugin for mediaType has to be registered before this call.
     */
    public static TupleFiller createTupleFiller(String mediaType, Folders folders, MediaUtils mediaUtils) {
        MediaTypePlugin plugin = getMediaTypePlugin(mediaType);
        return plugin.createTupleFiller(folders, mediaUtils);
    }

    /**
     * The directory is chosen from the plugin matching the item's media_type column.
     */
    public static File getLocalDefaultDirectory(Tuple item) {
        MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
        return plugin.getLocalDefaultDirectory();
    }
}
