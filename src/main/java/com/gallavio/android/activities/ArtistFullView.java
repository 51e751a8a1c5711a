/*
 * Artist list of the music source, built on AndroidFullSourceView. createRVAdapter adds an artist
 * adapter to the combined fulldataAdapter and starts it inactive. Later, setArtistMetadataActive
 * turns it on or off and updateArtistMetadata feeds it cursors, and both post their work to the UI
 * thread. The multi-select menu entry is hidden. Choosing an artist opens a filtered view through
 * launchSourceFilteredActivity.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.activities.adapter.ArtistRVAdapter;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;

public class ArtistFullView extends AndroidFullSourceView {
    private CursorRVAdapter mArtistAdapter;

    public ArtistFullView () {
        super();
        setHasOptionsMenu(true);
        // Binds this view to the music refreshable plugin. refreshablePlugin is read later when
        // building the adapter and the filter intent.
        setRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        return new AndroidArtistFullViewController(this, globalController);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Multi-select is removed from this screen's menu whenever the menu is prepared.
        hideItemIntoOptionsMenu(menu, R.id.menuid_enter_multiselect);
    }

    private void hideItemIntoOptionsMenu(Menu menu, int id) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // The superclass return value is ignored. The artist adapter is added to the
        // fulldataAdapter field, which is then returned.
        super.createRVAdapter();
        mArtistAdapter = new ArtistRVAdapter(getController(), MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen) getContainerUiScreen()), getController(),
                createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter());
        ((MediaMetadataRVAdapter)mArtistAdapter).setMetadataTable(getController().getDataTable());
        fulldataAdapter.addAdapter(mArtistAdapter);
        // Stays hidden inside the combined adapter until setArtistMetadataActive(true) is called.
        fulldataAdapter.setActive(mArtistAdapter, false);
        return fulldataAdapter;
    }

    public void setArtistMetadataActive(final boolean active) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers calls made before createRVAdapter has built the combined
                // adapter.
                if(fulldataAdapter != null) {
                    fulldataAdapter.setActive(mArtistAdapter, active);
                }
            }
        });
    }

    public void updateArtistMetadata(final Cursor cursor) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(mArtistAdapter != null) {
                    // The same cursor only triggers a redraw. A different one is swapped in
                    // through changeCursor.
                    boolean changed = mArtistAdapter.getCursor() != cursor;
                    if (changed) {
                        mArtistAdapter.changeCursor(cursor);
                    } else {
                        mArtistAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public void launchSourceFilteredActivity(String artist) {
        Intent intent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // The filtered view receives the source id and the artist name as extras.
        intent.putExtra("_sourceId", refreshablePlugin.getId());
        intent.putExtra("_artist", artist);
        startActivity(intent);
    }

    @Override
    protected int getDefaultResourceId() {
        // The default image, title and description below are used for the empty placeholder when
        // there are no artists.
        return R.drawable.music_empty_artists;
    }

    @Override
    protected String getDefaultEmptyViewTitle() {
        return localization.getLanguage("source_placeholder_artist_view_title");
    }

    @Override
    protected String getDefaultDescription() {
        return localization.getLanguage("source_placeholder_artist_view_description");
    }
}
