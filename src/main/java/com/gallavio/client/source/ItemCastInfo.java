package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * This class holds the information of the current item and its source.
 * This is used in the cast request.
 */
public class ItemCastInfo {
    private Tuple currentItem;
    private RefreshablePlugin refreshablePlugin;
    private PreviewProvider previewProvider;
    private RemoteItemInfoProvider remoteItemInfoProvider;

    /**
     * Creates a new object with the information of an item
     * @param item the item to be cast
     * @param refreshablePlugin the plugin from which the item comes
     */
    public ItemCastInfo(Tuple item, RefreshablePlugin refreshablePlugin, Controller controller) {
        this.currentItem = item;
        this.refreshablePlugin = refreshablePlugin;
        // The plugin's sync source must be a SapiSyncSource, otherwise construction fails on the
        // cast. Both providers share that source.
        previewProvider = new PreviewProvider((SapiSyncSource)refreshablePlugin.getSyncSource(),
                controller);
        remoteItemInfoProvider = new RemoteItemInfoProvider((SapiSyncSource)refreshablePlugin.getSyncSource(),
                controller);
    }

    /**
     * Gets an URL to the item being cast, can return the preview URL
     * @return the URL of the item/preview
     */
    public String getItemUrl() {
        String itemUrl;
        // The item's media type plugin chooses between the full binary link and the preview URL.
        boolean castFullBinary = MediaTypePluginManager.getMediaTypePluginForItem(currentItem).getCastFullBinary();
        if(castFullBinary){
            //we need to cast full binary use remoteInfoProvider
            String[] linkInfo = remoteItemInfoProvider
                    .getRemoteLinkInfo(currentItem, refreshablePlugin.getMetadataTable());
            // The first element of the link info is used as the URL. When no link info is
            // returned, the result is null.
            itemUrl = linkInfo != null ? linkInfo[0] : null;
        } else {
            itemUrl = getPreviewURL();
        }

        return itemUrl;
    }

    /**
     * Gets the content type of the item
     * @return the content type of the item being cast
     */
    public String getItemContentType() {
        // Throws if the tuple has no "mime" column. An empty or undefined value falls back to the
        // media type's default mime type.
        int columnMimeIndex = currentItem.getColIndexOrThrow("mime");
        String type  = currentItem.getStringFieldOrNullIfUndefined(columnMimeIndex);
        if(StringUtil.isNullOrEmpty(type)){
            type = MediaTypePluginManager.getMediaTypePluginForItem(currentItem).getDefaultMimeType();
        }
        return type;
    }

    /**
     * Returns the preview URL for this item
     * @return An URL that points to the item preview
     */
    public String getPreviewURL() {
        return previewProvider.getRemotePreviewUrl(currentItem, refreshablePlugin.getMetadataTable());
    }

    public Tuple getCurrentItem() {
        return currentItem;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }
}
