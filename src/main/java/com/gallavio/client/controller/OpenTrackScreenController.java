/*
 * Drives the open-item screen for audio tracks: opening it starts playback at once, or once the
 * screen is ready, and setDetails builds parallel label and value vectors for the detail panel.
 * Details come from two ordered column maps, with duration between them and size after. For items
 * whose origin is not "omh", the plugin's metadata list replaces them. Deletion is refused while
 * the track plays or prepares, and the favorite flag is only toggled in memory.
 */
package com.gallavio.client.controller;

import com.gallavio.client.collection.AudioTupleMetadataItem;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

/**
 * A specific OpenItemScreenController for displaying item
 * of type track.
 */
public class OpenTrackScreenController extends OpenItemWithRemoteVersionScreenController implements BusMessageHandler {

	private static final String LABELORIGIN = "open_track_file_source";
	private static final String OMHORIGIN = "omh";

	private static final String TAG_LOG = OpenTrackScreenController.class.getSimpleName();

	private static final Map<String, String> DETAILS_TO_DISPLAY_BEFORE_DURATION = new LinkedHashMap<String, String>();
	private static final Map<String, String> DETAILS_TO_DISPLAY_AFTER_DURATION = new LinkedHashMap<String, String>();
	/**
	 * Held only by this instance; onFavoritePressed flips it and nothing here stores it.
	 */
	private boolean mIsItemMarkedAsFavorite;

	static {
		/*
		 * Maps each column to the label key of the detail; the insertion
		 * order is the order in which the details are displayed.
		 */
		DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackArtist",
				"open_track_artist");
		DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackAlbum",
				"open_track_album");

		DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackGenre",
				"open_track_genre");
		DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackNumber",
				"open_track_number");
		DETAILS_TO_DISPLAY_AFTER_DURATION.put("name",
				"open_track_file_name");
		DETAILS_TO_DISPLAY_AFTER_DURATION.put(
				"origin", LABELORIGIN);// Add origin(client/omh) always at the end
	}

	public OpenTrackScreenController() {
		super();
		// Takes this controller off the bus handlers for connectivity-change messages right after
		// construction.
		Bus.getInstance().unregisterMessageHandler(
				ConnectivityChangeMessage.class, this);
	}

	@Override
	public void restartHideActionBarCountdown() {
		// Do nothing
	}

	@Override
	public void open() {
		super.open();

		// doPlay hands the screen to the player and the display manager, so with no screen yet the
		// call is queued until the screen is ready.
		if (this.screen == null) {
			final Runnable delayedMessage = new Runnable() {
				public void run() {
					Log.trace(TAG_LOG, "running postponed play");
					doPlay();
				}
			};
			postponeUntilScreenReady(delayedMessage);
		} else {
			doPlay();
		}
	}
	
	/**
	 * Adds one aligned label/value pair per map entry. An undefined column adds nothing, and the
	 * origin row is left out when its value is "omh", so only other origins are listed.
	 */
	private void addDetail(Vector labels, Vector values, Tuple item, Entry<String, String> entry){
		String columnName = entry.getKey();
		String labelKey = entry.getValue();
		int index = item.getColIndexOrThrow(columnName);
		if (!item.isUndefined(index)) {
			String itemVal = item.getStringField(index);
			if (!labelKey.equals(LABELORIGIN) || !itemVal.equals(OMHORIGIN)) {
				labels.add(localization.getLanguage(labelKey));
				values.add(itemVal);
			}
		}
	}

	@Override
	protected void setDetails(Tuple item) {

		Vector labels = new Vector();
		Vector values = new Vector();

		Set<Entry<String, String>> entrySet = DETAILS_TO_DISPLAY_BEFORE_DURATION
				.entrySet();
		Iterator<Entry<String, String>> i = entrySet.iterator();
		while (i.hasNext()) {
			addDetail(labels, values, item, i.next());
		}

		// duration
		addDuration(labels, values, item);

		entrySet = DETAILS_TO_DISPLAY_AFTER_DURATION.entrySet();
		i = entrySet.iterator();
		while (i.hasNext()) {
			addDetail(labels, values, item, i.next());
		}

		// size
		addSize(labels, values, item);

		AudioTupleMetadataItem tmi = new AudioTupleMetadataItem(item);

		// The title is read through the audio metadata wrapper and passed apart from the
		// label/value lists.
		String trackName = tmi.getTrackTitle();
		String servicesLabel = null;
		String[] servicesValues = getExportsInfoForDetails(item);
		if (servicesValues != null) {
			servicesLabel = localization.getLanguage("open_item_shared");
		}
		// Any exception in this block is swallowed, so the lists built above stay as they are.
		try {
			String origin = item
					.getStringFieldOrNullIfUndefined(item
							.getColIndexOrThrow("origin"));
			// For any origin other than "omh", including an undefined one read as null, the
			// plugin's metadata replaces every detail built so far, duration and size included.
			// Its "name" entry is dropped.
			if (!OMHORIGIN.equals(origin)) {
				List<MetadataItemInfoFactory.MetadataInfo> metadataInfos = refreshablePlugin
						.getMetadataItemInfoFactory(item).getMetadataInfo(
								item, null, localization);

				labels = new Vector();
				values = new Vector();

				for (MetadataItemInfoFactory.MetadataInfo metadataInfo : metadataInfos) {
					if (!"name".equals(metadataInfo.column)) {
						labels.add(metadataInfo.key);
						values.add(metadataInfo.value);
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}

		// With no screen, the details are built but not shown.
		if (screen != null) {
			screen.setDetails(trackName, getSize(item), labels, values,
					servicesLabel, servicesValues,
					MediaMetadataUtils.isCopyrighted(item));
		}
	}

	/**
	 * A size of 0 or less adds no row. Example: 5,242,880 bytes / 1024 / 1024 = 5.00, which
	 * replaces "${M}" in the localized template.
	 */
	private void addSize(Vector labels, Vector values, Tuple item) {
		Long size = getSize(item);
		if (size > 0) {
			String sizeValue = localization.getLanguage("open_track_size_value");
			float mb = size.longValue() / 1024f / 1024f; // NOTE: 1 mb is 1024 *
															// 1024 bytes
			String mbString = String.format("%1.2f", mb);
			sizeValue = StringUtil.replaceAll(sizeValue, "${M}", mbString);
			values.add(sizeValue);
			labels.add(localization.getLanguage("open_track_size"));
		}
	}

	/**
	 * Undefined or non-positive durations add nothing. Example: 125,000 ms is 125 s, so seconds
	 * are 125 % 60 = 5, padded to "05", and minutes are 125 / 60 = 2. Minutes are not capped at
	 * 60: 3,700,000 ms gives "61" and "40".
	 */
	private void addDuration(Vector labels, Vector values, Tuple item) {
		if (!item.isUndefined(item.getColIndexOrThrow("trackDuration"))) {
			Long duration = item.getLongField(item
					.getColIndexOrThrow("trackDuration"));
			if (duration > 0) {
				String durationValue = localization
						.getLanguage("open_track_duration_value");
				long secondsNumber = (duration / 1000) % 60;
				String seconds = (secondsNumber < 10 ? "0" : "")
						+ secondsNumber;
				String minutes = String.valueOf((duration / 1000) / 60);

				durationValue = StringUtil.replaceAll(durationValue,
						"${S}", seconds);
				durationValue = StringUtil.replaceAll(durationValue,
						"${M}", minutes);

				values.add(durationValue);
				labels.add(localization.getLanguage("open_track_duration"));
			}
		}
	}

	/**
	 * Only the current track's position is painted, using a color picked from the item's size; any
	 * other position is just logged.
	 */
	@Override
	protected void pasteItemOnto(Playback.Position position) {
		// Paste item as image only if the specified position
		// is the same as the playback
		// Position.
		if (position.getTrack().equals(getCurrentPosition().getTrack())) {
			screen.setColorAsImage(customization
					.pickColorForTrackIcon(getSize(currentItemTuple)));
		} else {
			Log.error(TAG_LOG, "Can paste item only on current position");
		}
	}

	@Override
	protected boolean isPreviewImageZoomable() {
		return false;
	}
	
	@Override
	protected boolean deleteCurrentItem() {
		boolean success = false;
		// While the track is playing or its player is preparing, deletion is refused with a
		// message and false is returned.
		if (!isPlaying() && !isPreparing()) {
			success = super.deleteCurrentItem();
		} else {
			controller
					.getDisplayManager()
					.showMessage(
							screen,
							controller
									.getLocalization()
									.getLanguage(
											"open_item_cannot_delete_track_being_played"));
		}
		return success;
	}
	
	/**
	 * Flips the in-memory flag only; nothing here writes the favorite state anywhere.
	 */
	public void onFavoritePressed() {
		// toggle favorite status
		this.mIsItemMarkedAsFavorite = !this.mIsItemMarkedAsFavorite;		
	}
	
	public boolean isItemMarkedAsFavorite() {
		// return true if item is in favorite, false otherwise
		return this.mIsItemMarkedAsFavorite;
	}
	
}
