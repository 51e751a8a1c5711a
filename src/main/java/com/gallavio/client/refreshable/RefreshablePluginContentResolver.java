/*
 * Reconciles a source plugin's metadata table with the files and media providers on the device,
 * handing per-media-type work to resolvers made through MediaTypePluginManager.
 * getAndUpdateModifiedItems asks the resolver for every media type the plugin serves to update its
 * modified items. updateLocalDeletes scans the metadata table and passes each item to
 * updateRemoteStatus. That method repairs the path of an item whose local file is missing, or else
 * restores or removes the item.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class RefreshablePluginContentResolver implements ContentResolver {
    private final static String TAG_LOG = RefreshablePluginContentResolver.class.getSimpleName();
    
    private RefreshablePlugin refreshablePlugin;
    private Controller controller;
    private Object context;

    public RefreshablePluginContentResolver(RefreshablePlugin refreshablePlugin, Controller controller, Object context) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
        this.context = context;
    }

    @Override
    public boolean getAndUpdateModifiedItems(LocalOperationsHandler handler) {
        boolean result = false;
        // A new media type resolver is created for each type on every call. The |= keeps calling
        // every resolver after one reports changes, so types [a, b] returning false then true
        // yield true.
        for (String mediaType: refreshablePlugin.getSapiMediaTypes()) {
            MediaTypeContentResolver mediaTypeContentResolver = getMediaTypeContentResolver(mediaType);
            result |= mediaTypeContentResolver.getAndUpdateModifiedItems(
                refreshablePlugin.getMetadataTable(), 
                handler);
        }
        return result;
    }

    @Override
    public void updateRemoteStatus(Tuple tuple, Table metadataTable) {
        // Only touches items for which isOneMediaHubItem is true and whose stored path is empty or
        // names no existing file. A null tuple or table does nothing.
        if ((tuple != null) && (metadataTable != null)) {
            if (MediaMetadataUtils.isOneMediaHubItem(tuple)) {
                // First, handle the case that the file is missing
                String itemPath = MediaMetadataUtils.getItemPath(tuple);
                if (!(StringUtil.isNotNullNorEmpty(itemPath) && new File(itemPath).exists())) {
                    String mediaTypePath = getItemPathFromMediaProvider(tuple);
                    if (mediaTypePath != null) {
                        if (itemPath == null || !itemPath.equals(mediaTypePath)) {
                            tuple.setField(tuple.getColIndexOrThrow("item_path"), 
                                    "file://" + mediaTypePath);
                            tuple.setField(tuple.getColIndexOrThrow(
                                    "item_remote_dirty"), 0L);
                            MediaMetadataUtils.updateItem(tuple,  metadataTable);
                        }
                    } else {
                        // Not on media type providers: we have two possibilities:
                        // either restore file to remote or remove the item
                        if (StringUtil.isNotNullNorEmpty(itemPath)) {
                            // Reached only with a non-empty stored path; with neither a stored
                            // path nor a provider path, the item is left as it is.
                            if (MediaMetadataUtils.isOnCloud(tuple)) {
                                MediaMetadataUtils.restoreItemToRemote(tuple, metadataTable);
                            } else {
                                MediaMetadataUtils.removeItem(tuple.getKey(), metadataTable);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns null when no resolver is found for the item's media_type column.
     */
    private String getItemPathFromMediaProvider(Tuple tuple) {
        MediaTypeContentResolver mediaTypeContentResolver = getMediaTypeContentResolver(tuple);
        return mediaTypeContentResolver != null ? mediaTypeContentResolver.getItemPathFromMediaProvider(tuple) : null;
    }

    @Override
    public void updateLocalDeletes() {
        QueryResult results = null;
        Table metadataTable = refreshablePlugin.getMetadataTable();
        QueryFilter filter = metadataTable.createQueryFilter();

        try {
            metadataTable.open();
            // The filter is built on item_path with an empty value. Every matching row goes
            // through updateRemoteStatus, which writes through the table fetched again from the
            // plugin.
            filter.setValueFilter(
                metadataTable.getColIndexOrThrow("item_path"), true, 
                7, "");
            // Scan all the items and check if they exist
            results = metadataTable.query(filter);
            if (results != null) {
                while (results.hasMoreElements()) {
                    Tuple currentItem = results.nextElement();
                    updateRemoteStatus(currentItem, refreshablePlugin.getMetadataTable());
                }
            }
        } catch (Exception e) {
            // Any failure while opening, querying or scanning is logged with the plugin tag and
            // ends the scan early.
            Log.error(TAG_LOG, "Error updating local deletes on " + refreshablePlugin.getTag(), e);
        } finally {
            // Close errors on the result set are swallowed so that the table is still closed.
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                    // Can't do more for this one
                }
            }
            try {
                metadataTable.close();
            } catch (IOException e) {
                // Can't do more for this one
            }
        }
    }
    
    /**
     * The media type must have a registered plugin, since the lookup result is used without a null
     * check.
     */
    private MediaTypeContentResolver getMediaTypeContentResolver(String mediaType) {
        return MediaTypePluginManager.getMediaTypePlugin(mediaType).createMediaTypeContentResolver(controller, context);
    }
    
    private MediaTypeContentResolver getMediaTypeContentResolver(Tuple item) {
        String mediaType = item.getStringField(item.getColIndexOrThrow("media_type"));
        return getMediaTypeContentResolver(mediaType);
    }    
}
