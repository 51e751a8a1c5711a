package com.gallavio.android.source;

import android.content.Context;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.syncml.protocol.DataStore;

import java.util.Vector;

/**
 * Base of the source plugins of the Android client. The plugin factory gives each plugin the
 * application context before the plugin is initialized.
 */
public abstract class AndroidSourcePlugin extends SourcePlugin {

    private Context appContext;

    public AndroidSourcePlugin(int id, String tag) {
        super(id, tag);
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Creates the widget showing the source's content in the main screen.
     */
    public abstract Widget createSourceDetailedWidget();

    /**
     * The origins (external services) of the source's items; none by default.
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        return new Vector<String>();
    }

    @Override
    public boolean hasFace() {
        return false;
    }

    @Override
    public boolean haveTags() {
        return false;
    }

    @Override
    public boolean haveGeolocalization() {
        return false;
    }

    /**
     * Called when the native account of the app is created. Nothing to do by default.
     */
    public void accountCreated(String accountName, String accountType) {
    }

    /**
     * Describes the data store a SyncML source exchanges: its name, mime type and type version.
     */
    protected DataStore createDataStore(String name, String type, String version, AbstractDataManager dataManager) {
        return new DataStore(name, type, version);
    }
}
