/*
 * Looks up an item's remote preview URL on the server and caches it in the item's metadata row.
 * getRemotePreviewUrl only goes ahead when the item's media type plugin supports thumbnails and
 * previews and the network is connected. refreshPreviewRemoteUrl then asks a fresh retriever for
 * the item's "thumbnails" field by guid and takes one URL from what ThumbnailsUtil extracts.
 * updatePreviewRemoteURL writes that URL into the preview_remote_url column. Failures are logged
 * and never thrown, so callers see null or an unsaved URL.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.ThumbnailsUtil;

public class PreviewProvider {

	private static final String TAG_LOG = PreviewProvider.class.getSimpleName();
	
	private final SapiSyncSource sapiSyncSource;
	private final Configuration configuration;
	private final NetworkStatus networkStatus;

	/**
	 * Both dimensions are read once in the constructor, so later changes in the controller's media
	 * utils are not picked up.
	 */
	private final Dimension preferredThumbnailsDimension;
	private final Dimension preferredPreviewDimension;

	public PreviewProvider(SapiSyncSource sapiSyncSource, Controller controller) {
		this(sapiSyncSource, PlatformFactory.createNetworkStatus(), controller);
	}

	/**
	 * Lets a caller pass its own NetworkStatus; the other constructor builds one from
	 * PlatformFactory.
	 */
	public PreviewProvider(SapiSyncSource sapiSyncSource, NetworkStatus networkStatus,
						   Controller controller) {
		this.sapiSyncSource = sapiSyncSource;
		this.configuration = controller.getConfiguration();
		this.networkStatus = networkStatus;

		this.preferredThumbnailsDimension = controller.getMediaUtils()
				.getPreferredThumbnailDimension();
		this.preferredPreviewDimension = controller.getMediaUtils()
				.getPreferredPreviewDimension();
	}

	/**
	 * Returns null when the plugin lacks previews, the device is offline, the guid is undefined,
	 * the server returns no item, or any step throws. A non-null URL is returned even if saving it
	 * to the table failed.
	 */
	public String getRemotePreviewUrl(Tuple item, Table metadataTable) {
		String remotePreviewUrl = null;
		MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
		if (plugin.supportsThumbnailAndPreview() && networkStatus.isConnected()) {
			remotePreviewUrl = refreshPreviewRemoteUrl(item);

			if (remotePreviewUrl != null) {
				updatePreviewRemoteURL(item, remotePreviewUrl, metadataTable);
			}
		}
		return remotePreviewUrl;
	}

	private String refreshPreviewRemoteUrl(Tuple item) {
		String result = null;
		try {
			// Without a guid no request is made and the result stays null.
			if (!item.isUndefined(item.getColIndexOrThrow("guid"))) {
				SapiRemoteItemsRetriever sapiRemoteItemsRetriever =
						createSapiRemoteItemsRetriever();
				// Only the thumbnails field is requested, since the extraction below works from
				// it.
				JSONArray fields = new JSONArray();
				fields.put("thumbnails");
				SapiRemoteItemsRetriever.RemoteItemInfo itemInfo = sapiRemoteItemsRetriever
						.getItem(item.getStringField(item.getColIndexOrThrow("guid")),
								fields);

				if (itemInfo != null && itemInfo.singleItem != null) {
					MediaJSONObject mediaJSONObject =
							new MediaJSONObject(itemInfo.singleItem.item,
									itemInfo.singleItem.serverUrl);
					// Element 1 of the URLs extracted for the preferred thumbnail and preview
					// dimensions is used; a shorter array throws and ends up in the catch below.
					result = ThumbnailsUtil.extractThumbnailsUrls(mediaJSONObject,
							preferredThumbnailsDimension,
							preferredPreviewDimension)[1];
				}
			}
		} catch (Exception ex) {
			// Any exception, including a missing "guid" column from getColIndexOrThrow, is logged
			// and turned into a null result.
			Log.error(TAG_LOG, "Failed to retrieve remote url", ex);
		}

		return result;
	}

	/**
	 * Each call builds a new retriever with a new SapiSyncHandler; subclasses can override it to
	 * supply another retriever.
	 */
	protected SapiRemoteItemsRetriever createSapiRemoteItemsRetriever() {
		return sapiSyncSource.createSapiRemoteItemsRetriever(new SapiSyncHandler(configuration));
	}

	private void updatePreviewRemoteURL(Tuple item, String remoteUrl,
			Table metadataTable) {
		try {
			// The new row shares the item's key, and the column index is looked up on item, so
			// item and the metadata table must use the same column order.
			Tuple metadataTuple = metadataTable.createNewRow(item.getKey());
			metadataTuple.setField(item.getColIndexOrThrow("preview_remote_url"),
					remoteUrl);

			try {
				// The table is opened only around the update and closed in finally, even when
				// update throws.
				metadataTable.open();
				metadataTable.update(metadataTuple, false);
			} finally {
				metadataTable.close();
			}
		} catch (Exception e) {
			// Errors are only logged, so getRemotePreviewUrl still returns the fetched URL.
			Log.error(TAG_LOG, "Failed to update preview local path", e);
		}
	}

}
