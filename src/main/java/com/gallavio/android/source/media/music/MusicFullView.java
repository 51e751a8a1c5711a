/*
 * Music full-source view: it binds the view to the music plugin, uses a music-specific controller,
 * and adds the upload menu only when the controller reports it is not filtered.
 */
package com.gallavio.android.source.media.music;

import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;

public class MusicFullView extends AndroidFullSourceView {

    public MusicFullView() {
        super();
        setRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
    }

    @Override
    protected FullSourceViewController createController() {
        // The controller is built from this view and the globalController field, so it can act on
        // both the view and the app-wide controller.
        return new AndroidMusicFullViewController(this, globalController);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The upload of selected item is added only if this is not a filtered
        // music view
        if (!getController().isFiltered()) {
            menuInflater.inflate(R.menu.fullsource_upload, menu);
        }
    }
}
