/*
 * Maps a source plugin id to a new Android source plugin and gives it the factory's application
 * context before returning it, so every plugin it returns already has its context set.
 */
package com.gallavio.android.source;

import android.content.Context;

import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.gallery.GallerySourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.pim.calendar.CalendarSourcePlugin;
import com.gallavio.android.source.pim.contact.ContactSourcePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginFactory;

/**
 * Creates the Android source plugin for a source id.
 */
public class AndroidSourcePluginFactory implements SourcePluginFactory {

    /**
     * The application context given to every plugin this factory creates.
     */
    private final Context appContext;

    public AndroidSourcePluginFactory(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * @throws IllegalArgumentException for an id with no Android plugin
     */
    @Override
    public SourcePlugin createSourcePlugin(int sourcePluginId) {
        AndroidSourcePlugin plugin;
        // Each call builds a new plugin, so two calls with the same id return two separate
        // objects.
        switch (sourcePluginId) {
            case RefreshablePluginManager.CONTACTS_ID:
                plugin = new ContactSourcePlugin();
                break;
            case RefreshablePluginManager.EVENTS_ID:
                plugin = new CalendarSourcePlugin();
                break;
            case RefreshablePluginManager.GALLERY_ID:
                plugin = new GallerySourcePlugin();
                break;
            case RefreshablePluginManager.FILES_ID:
                plugin = new FileSourcePlugin();
                break;
            case RefreshablePluginManager.MUSIC_ID:
                plugin = new MusicSourcePlugin();
                break;
            default:
                // Any id other than the five listed fails here, before any plugin is created.
                throw new IllegalArgumentException("Unknown source plugin id " + sourcePluginId);
        }
        // Applied after the switch, so the context is set the same way whichever of the five
        // plugins was built.
        plugin.setAppContext(appContext);
        return plugin;
    }
}
