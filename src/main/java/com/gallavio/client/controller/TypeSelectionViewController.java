/*
 * Builds tappable entries for one source plugin: favorite first, shared unless the plugin is
 * music, video only for the gallery, then one entry per extension filter. Each entry's action
 * opens the source filtered view screen with a map holding the plugin id and one filter key.
 * Subclasses supply icons for the fixed types through getIconId.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the list of search suggestions by type for a source plugin.
 */
public abstract class TypeSelectionViewController {

    /**
     * The prefix and a type constant go together to getLanguageWithMediaType to make each entry's
     * label.
     */
    private static final String TYPE_PREFIX = "search_suggestion_type";
    protected static final String FAVORITE_TYPE = "favorite";
    protected static final String SHARED_TYPE = "shared";
    protected static final String VIDEO_TYPE="video";

    /**
     * A null plugin gives an empty list. For the gallery the order is favorite, shared, video,
     * then file types; for music it is favorite, then file types.
     */
    public List<ListItem> getGraphicListItems(final SourcePlugin sourcePlugin) {
        List<ListItem> items = new ArrayList<ListItem>();

        if (sourcePlugin != null) {

            items.add(getFavoriteSearchSuggestion(sourcePlugin));
            if(sourcePlugin.getId() != RefreshablePluginManager.MUSIC_ID){
                items.add(getSharedSearchSuggestion(sourcePlugin));
            }

            if(sourcePlugin.getId() == RefreshablePluginManager.GALLERY_ID){
                items.add(getVideoSearchSuggestion(sourcePlugin));
            }
            
            items.addAll(getFileTypesSearchSuggestions(sourcePlugin));

        }

        return items;
    }

    /**
     * Called with FAVORITE_TYPE, SHARED_TYPE or VIDEO_TYPE; extension filter entries take their
     * icons from the filter instead.
     */
    protected abstract int getIconId(String type);


    private Collection<ListItem> getFileTypesSearchSuggestions(final SourcePlugin sourcePlugin) {
        List<ListItem> l = new ArrayList<ListItem>();

        // An empty filter collection adds no entries here.
        Collection<ExtensionsFilter> filters = sourcePlugin.getExtensionsFilters();

        for(final ExtensionsFilter f : filters){
            // Each filter gives its own visible name and icon, and the filter object itself is
            // passed under "_extensions".
            ListItem item = new ListItem(f.getVisibleName(), f.getIconId());
            item.setAction(new Runnable() {
                public void run() {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("_sourceId", sourcePlugin.getId());
                    params.put("_extensions", f);
                    // The display manager is looked up when the entry is tapped, not when the list
                    // is built.
                    DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                    displayManager.showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);

                }
            });
            l.add(item);
        }
        return l;
    }

    private ListItem getVideoSearchSuggestion(final SourcePlugin sourcePlugin){
        ListItem item = new ListItem(Controller.getInstance().getLocalization().getLanguageWithMediaType(TYPE_PREFIX, VIDEO_TYPE), getIconId(VIDEO_TYPE));
        item.setAction(new Runnable() {
            public void run() {

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("_sourceId", sourcePlugin.getId());
                // Video entries filter by media type through "_mediaType", unlike the favorite and
                // shared entries, which set a boolean flag.
                params.put("_mediaType", VIDEO_TYPE);
                DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                displayManager.showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);

            }
        });

        return item;
    }
    
    private ListItem getFavoriteSearchSuggestion(final SourcePlugin sourcePlugin){
        ListItem item = new ListItem(Controller.getInstance().getLocalization().getLanguageWithMediaType(TYPE_PREFIX, FAVORITE_TYPE), getIconId(FAVORITE_TYPE));
        item.setAction(new Runnable() {
            public void run() {

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("_sourceId", sourcePlugin.getId());
                // The favorite flag is stored as a boxed Boolean true alongside the plugin id.
                params.put("_favorite", true);
                DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                displayManager.showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);

            }
        });

        return item;
    }

    private ListItem  getSharedSearchSuggestion(final SourcePlugin sourcePlugin){
        ListItem item = new ListItem(Controller.getInstance().getLocalization().getLanguageWithMediaType(TYPE_PREFIX, SHARED_TYPE), getIconId(SHARED_TYPE));
        item.setAction(new Runnable() {
            public void run() {

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("_sourceId", sourcePlugin.getId());
                // The shared entry differs from the favorite one only in its key, "_shared", its
                // label and its icon.
                params.put("_shared", true);
                DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                displayManager.showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);

            }
        });

        return item;
    }
}
