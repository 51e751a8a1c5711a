/*
 * Builds and shows a grid of artists. It queries the data table grouped by trackArtist with a
 * per-artist track count, caches the resulting Cursor, and pushes it into an ArtistFullView.
 * initView turns the artist section on and the others off, then reloads. A reload clears the cache
 * and refreshes the view, and the refresh recomputes the cursor lazily through getArtistMetadata.
 * A click or long click reads the item's trackArtist and launches a source view filtered to that
 * artist. The class assumes the view is an ArtistFullView.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Map;

public class AndroidArtistFullViewController extends AndroidMusicFullViewController {
    /**
     * Counts tracks per group and aliases the count as trackNumber.
     */
    private static final String SQL_COMMAND_COUNT_AS = "COUNT(trackArtist) AS trackNumber";
    private static final String SQL_COMMAND_COUNT = "count";
    /**
     * Cached artist cursor; null means it must be recomputed on the next getArtistMetadata call.
     */
    private Cursor mArtistMetadata;

    // Name used for tracks without an artist
    private static final String VARIOUS_ARTISTS = "Various Artists";

    public AndroidArtistFullViewController(AndroidFullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public void initView() {
        // We set the view to display only the artist metadata at the beginning
        setArtistActive(true);
        setMetadataActive(false);
        setFoldersActive(false);

        reloadDataSetAndUpdateView();
    }

    @Override
    public void reloadDataSetAndUpdateView() {
        reloadArtistMetadata();
    }

    private void setArtistActive(boolean state) {
        ((ArtistFullView)view).setArtistMetadataActive(state);
    }

    @Override
    protected void updateView() {
        // Here we need to update the metadata view
        if(view != null) {
            refreshMetadataView();
            refreshFoldersDataView();
            refreshArtistView();
        }
        // Runs even when view is null; only the section refreshes are guarded.
        updateActionBarTitle();
    }

    @Override
    public void onThumbnailLongClicked(ThumbnailView tv) {
        openItem(tv.getItemId());
    }

    @Override
    public void onThumbnailClicked(ThumbnailView tv) {
        openItem(tv.getItemId());
    }

    @Override
    protected void openItem(Long pos) {
        Tuple tuple = getTupleForItemId(pos);
        // Throws if the item's tuple has no trackArtist column.
        int columnIdx = tuple.getColIndexOrThrow("trackArtist");
        String artist = tuple.getStringFieldOrNullIfUndefined(columnIdx);

        // Null artists open under the same Various Artists label that the query's ORDER BY
        // substitutes for them.
        if(artist == null) {
            artist = VARIOUS_ARTISTS;
        }
        ((ArtistFullView)view).launchSourceFilteredActivity(artist);
    }

    /**
     * Lazily queries on first access after an invalidation; later calls return the same cursor.
     * May return null if the query failed.
     */
    public Cursor getArtistMetadata() {
        if(mArtistMetadata == null) {
            mArtistMetadata = computeArtistMetadata();
        }
        return mArtistMetadata;
    }

    @Override
    public void reloadMetadata() {
        reloadArtistMetadata();
    }

    private void refreshArtistView() {
        if(view != null) {
            ((ArtistFullView)view).updateArtistMetadata(getArtistMetadata());
        }
    }

    private Cursor computeArtistMetadata() {
        SQLTable table = (SQLTable)getDataTable();
        return queryForArtists(table);
    }

    @Nullable
    private Cursor queryForArtists(Table table) {
        // The table is opened for the query, and the finally block closes it on every path,
        // including after an IOException. A close failure is only logged.
        CursorQueryResult result = null;
        try {
            table.open();

            QueryFilter filter = getQueryFilter(table);
            result = (CursorQueryResult) table.query(filter);
            // Returns null when the query gives no result object, so callers must handle a null
            // cursor.
            return result != null ? result.getCursor() : null;

        } catch (IOException e1) {
            Log.error(e1.getMessage());
            return null;
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                Log.error(e.getMessage());
            }
        }
    }

    private QueryFilter getQueryFilter(Table table) {
        QueryFilter filter = table.createQueryFilter();
        filter.setProjection(getProjection());
        filter.setProjectionMap(getProjectionMap());
        // Grouping by trackArtist yields one row per artist, with the count column holding that
        // artist's track total.
        filter.setGroupByColumn("trackArtist");
        filter.setCountColumn(SQL_COMMAND_COUNT, SQL_COMMAND_COUNT_AS);
        // COALESCE sorts null artists as if they were named Various Artists, among the other
        // names.
        filter.setOrderBy("COALESCE(trackArtist,\"" + VARIOUS_ARTISTS + "\")");
        filter.setValueFilter(table.getColIndexOrThrow("trackArtist"),
                true, 8, "NOT ''");

        // Adds a second value filter on the deleted column, compared against 0.
        int colIndexOrThrow = table.getColIndexOrThrow("deleted");
        filter.setValueFilter(colIndexOrThrow, true, 0, 0);
        return filter;
    }

    private String[] getProjection() {
        return new String[]{"_id", "media_type",};
    }

    private Map<String, String> getProjectionMap() {
        return refreshablePlugin.createDataProjectionMap();
    }

    private void invalidateArtistMetadata() {
        mArtistMetadata = null;
    }

    /**
     * Clearing the cache first makes refreshArtistView re-run the query instead of reusing the old
     * cursor.
     */
    private void reloadArtistMetadata() {
        invalidateArtistMetadata();
        refreshArtistView();
    }

}
