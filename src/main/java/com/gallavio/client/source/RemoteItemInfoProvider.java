/*
 * Fetches an item's remote URL, plus the playback MIME type for videos, from the server and stores
 * them in its metadata row. getRemoteLinkInfo proceeds only when the network is connected.
 * refreshRemoteItemInfo then requests by guid the fields that getURLField picks for the item's
 * media type. getValuesFromJSONItem turns the reply into a one- or two-element array.
 * updateRemoteItemInfo writes the non-empty values to the item_remote_url and mime columns. Errors
 * are logged, not thrown.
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
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class RemoteItemInfoProvider {

	private static final String TAG_LOG = RemoteItemInfoProvider.class.getSimpleName();
	
	private final SapiSyncSource sapiSyncSource;
	private final Configuration configuration;
	private final NetworkStatus networkStatus;

	public RemoteItemInfoProvider(SapiSyncSource sapiSyncSource, Controller controller) {
		this(sapiSyncSource, PlatformFactory.createNetworkStatus(), controller);
	}

	/**
	 * Lets a caller pass its own NetworkStatus; the other constructor builds one from
	 * PlatformFactory.
	 */
	public RemoteItemInfoProvider(SapiSyncSource sapiSyncSource, NetworkStatus networkStatus,
			                   Controller controller) {
		this.sapiSyncSource = sapiSyncSource;
		this.configuration = controller.getConfiguration();
		this.networkStatus = networkStatus;
	}

	/**
	 * Returns null when offline, when the guid is undefined, when no item comes back, or on any
	 * exception. Otherwise a picture gives {url} and a video gives {playback url, playback MIME
	 * type}.
	 */
	public String[] getRemoteLinkInfo(Tuple item, Table metadataTable) {
		String[] remoteLinkInfo = null;
		if (networkStatus.isConnected()) {
			remoteLinkInfo = refreshRemoteItemInfo(item);

			if (remoteLinkInfo != null) {
				updateRemoteItemInfo(item, remoteLinkInfo, metadataTable);
			}
		}
		return remoteLinkInfo;
	}

	private String[] refreshRemoteItemInfo(Tuple item) {
		String[] values = null;
		try {
			if (!item.isUndefined(item.getColIndexOrThrow("guid"))) {
				JSONArray fields = new JSONArray();
				// For media types other than picture or video, getURLField returns null and this
				// loop throws. The catch below then logs it and returns null.
				for (String f : getURLField(item)) {
					fields.put(f);
				}
				SapiRemoteItemsRetriever sapiRemoteItemsRetriever =
						createSapiRemoteItemsRetriever();
				SapiRemoteItemsRetriever.RemoteItemInfo itemInfo = sapiRemoteItemsRetriever
						.getItem(item.getStringField(item.getColIndexOrThrow("guid")),
								fields);

				if (itemInfo != null && itemInfo.singleItem != null) {
					MediaJSONObject mediaJSONObject =
							new MediaJSONObject(itemInfo.singleItem.item,
									itemInfo.singleItem.serverUrl);
					// The array shape follows the media type reported in the server's reply, not
					// the local plugin's type.
					values = getValuesFromJSONItem(mediaJSONObject);
				}
			}
		} catch (Exception ex) {
			Log.error(TAG_LOG, "Failed to retrieve remote url", ex);
		}

		return values;
	}

	/**
	 * Each call builds a new retriever with a new SapiSyncHandler; subclasses can override it to
	 * supply another retriever.
	 */
	protected SapiRemoteItemsRetriever createSapiRemoteItemsRetriever() {
		return sapiSyncSource.createSapiRemoteItemsRetriever(new SapiSyncHandler(configuration));
	}

	private void updateRemoteItemInfo(Tuple item, String[] remoteLinkInfo,
			Table metadataTable) {
		try {
			// Element 0 is the picture URL or the video playback URL, depending on the reply's
			// media type.
			String remoteUrl = remoteLinkInfo[0];
			String mime = null;
			// Picture arrays have one element, so mime stays null and only the URL can be written.
			if (remoteLinkInfo.length > 1) {
				mime = remoteLinkInfo[1];
			}

			// Tracks whether any column was set, so nothing is written when both values are null
			// or empty. For example, a video with an empty playback URL but a MIME type of
			// "video/mp4" writes only mime.
			boolean willItemBeUpdated = false;
			Tuple metadataTuple = metadataTable.createNewRow(item.getKey());
			if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
				metadataTuple.setField(item.getColIndexOrThrow("item_remote_url"),
						remoteUrl);
				willItemBeUpdated = true;
			}
			// update mime only for video items
			if (StringUtil.isNotNullNorEmpty(mime)) {
				metadataTuple.setField(item.getColIndexOrThrow("mime"), mime);
				willItemBeUpdated = true;
			}

			if (willItemBeUpdated) {
				// The table is opened only around the update and closed in finally, even when
				// update throws.
				try {
					metadataTable.open();
					metadataTable.update(metadataTuple, false);
				} finally {
					metadataTable.close();
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so getRemoteLinkInfo still returns the fetched values.
			Log.error(TAG_LOG, "Failed to update remote path", e);
		}
	}

	/**
	 * Picture asks for "url", video for "url" and "playbackurl"; any other type yields null.
	 */
	private String[] getURLField(Tuple tuple) {
		MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePluginForItem(tuple);
		String[] urlField = null;
		switch (mediaTypePlugin.getMediaType()) {
			case "picture":
				urlField = new String[]{"url"};
				break;
			case "video":
				urlField = new String[]{"url", "playbackurl"};
				break;
		}
		return urlField;
	}

	/**
	 * Picture yields {getUrl()}, video yields {getPlaybackUrl(), getPlaybackMimeType()}, and any
	 * other type yields null.
	 */
	private String[] getValuesFromJSONItem(MediaJSONObject mediaJSONObject) {
		String[] values = null;
		switch (mediaJSONObject.getMediaType()) {
			case "picture":
				values = new String[]{mediaJSONObject.getUrl()};
				break;
			case "video":
				values = new String[]{mediaJSONObject.getPlaybackUrl(),
						mediaJSONObject.getPlaybackMimeType()};
				break;
		}
		return values;
	}

}
