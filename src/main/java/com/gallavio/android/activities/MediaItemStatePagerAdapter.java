/*
 * Builds the preview pages of a cursor-backed pager. For the row being shown, it finds the item's
 * tuple in the plugin's metadata table and picks the media type plugin from the row's media_type
 * column. That plugin's preview fragment is then created. The fragment receives an arguments
 * bundle and an OpenItemRepresentation pointing at the best local path. When only a thumbnail
 * exists, the representation also carries a deferred preview download. The lookup can move the
 * cursor, so the position, id and media type stored for the page come from the row where the
 * lookup stopped.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class MediaItemStatePagerAdapter extends CursorFragmentStatePagerAdapter {

    private static final String TAG_LOG = MediaItemStatePagerAdapter.class.getSimpleName();

    /**
     * Supplies the metadata table used for lookups, the plugin id handed to fragments, and the
     * preview downloader for each item.
     */
    private RefreshablePlugin refreshablePlugin;

    public MediaItemStatePagerAdapter(Context c, FragmentManager m, Cursor cursor, RefreshablePlugin refreshablePlugin) {
        super(c, m, cursor);
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public SourceHolderFragment getItem(Context context, Cursor cursor) {

        // This runs before the row's id and media type are read because it can leave the cursor on
        // a different row; the values below follow that row.
        Tuple item = getNextValidItem(cursor);
        Long id = cursor.getLong(0);
        String mediaType = cursor.getString(cursor.getColumnIndex("media_type"));
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);

        Bundle args = new Bundle();
        // This is the position after the lookup. For example, if row 3 has no tuple and row 4
        // does, this stores 4.
        args.putInt("setResourceNumber", cursor.getPosition());
        int refreshablePluginId = refreshablePlugin.getId();
        args.putInt("refreshable_plugin_id", refreshablePluginId);
        args.putLong("item_id", id);
        args.putString("item_media_type", mediaType);
        args.putBoolean("setZoomable", mediaTypePlugin.isItemZoomableInPreviewScreen());

        // The resource is bound to the fragment first, and the arguments bundle is attached
        // afterwards.
        SourceHolderFragment fragment = (SourceHolderFragment) mediaTypePlugin.createItemPreviewFragment(item);

        ItemPreviewDownloader previewDownloader = refreshablePlugin.createItemPreviewDownloader(item);
        bindPreviewDownloader(fragment, item, previewDownloader, mediaTypePlugin.getUseFullSizeItemInPreviewScreen());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the current row's tuple. If it is missing, the method scans forward to the end, then
     * wraps to the first row and scans up to the starting row. The cursor is left on the row whose
     * tuple was returned. Example: starting at row 5 of 8 with rows 5 to 7 missing, it reaches row
     * 7, fails moveToNext, jumps to row 0, and returns row 0's tuple if present. If no row has a
     * tuple, it returns null with the cursor back on the starting row.
     */
    private Tuple getNextValidItem(Cursor cursor) {
        int startingPos = cursor.getPosition();

        Long id = cursor.getLong(0);
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
        while (item == null) {
            if (!cursor.moveToNext()) {
                break;
            } else {
                Log.debug(TAG_LOG, () -> "item null, looking for another one at position " + cursor.getPosition());
                id = cursor.getLong(0);
                item = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
            }
        }

        // Reached only when the forward scan ran past the last row without finding a tuple.
        if (item == null) {
            cursor.moveToFirst();
            Log.debug(TAG_LOG, () -> "item null, restarting from the beginning");
            id = cursor.getLong(0);
            item = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
        }

        // Stops when the cursor returns to the starting row, so each earlier row is checked once;
        // with a starting row of 0 the loop never runs.
        while (item == null && cursor.getPosition() < startingPos) {
            cursor.moveToNext();
            id = cursor.getLong(0);
            item = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
        }
        Log.debug(TAG_LOG, () -> "returingin item at pos " + cursor.getPosition());
        return item;
    }

    /**
     * Each fallback runs only when bestLocation is still null or empty, so an empty full path
     * falls through to the preview path. If the thumbnail path is missing too, the representation
     * gets that null or empty location but still carries the downloader.
     */
    protected void bindPreviewDownloader(SourceHolderFragment sourceHolderFragment, Tuple item, ItemPreviewDownloader itemPreviewDownloader, boolean includeFullItem) {
        // Prefer the full local item (if requested), then the preview, and finally
        // the thumbnail, in which case the preview is downloaded on demand.
        OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = null;
        String bestLocation = null;
        if (includeFullItem && MediaMetadataUtils.isLocalItem(item)) {
            bestLocation = MediaMetadataUtils.getItemPath(item);
        }
        if (StringUtil.isNullOrEmpty(bestLocation)) {
            bestLocation = MediaMetadataUtils.getItemPreviewPath(item);
        }
        if (StringUtil.isNullOrEmpty(bestLocation)) {
            bestLocation = MediaMetadataUtils.getItemThumbnailPath(item);
            // The anonymous getter calls download only when the representation asks for the better
            // version, so nothing is fetched while the page is built.
            remoteNeaterVersion = new OpenItemRepresentation.RemoteNeaterVersion() {
                @Override
                public Object get() {
                    // Download the preview now.
                    return itemPreviewDownloader.download();
                }
            };
        }
        // remoteNeaterVersion stays null unless the thumbnail branch ran.
        OpenItemRepresentation representation = new OpenItemRepresentation(bestLocation).withRemoteNeaterVersion(remoteNeaterVersion);
        sourceHolderFragment.setResource(representation);
    }

    @Override
    public SourceHolderFragment getFragment(int position) {
        // Narrows the parent's fragment to SourceHolderFragment so callers can use it without
        // casting.
        return (SourceHolderFragment) super.getFragment(position);
    }

}
