/*
 * Holds the trigger that shows the face consent notification when the face feature is reported as
 * activatable. isEnabled takes the first emitted face feature, maps it to whether its status is
 * ACTIVATABLE, and blocks the caller until that answer arrives. trigger only runs the callback
 * passed to the constructor. computeGalleryItemsCount separately counts rows in the gallery
 * source's metadata table.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import sapi.models.features.Feature;

public class EnableFaceNotifier extends NotificationTrigger {

	/** The name of this class for logging */
	private static final String TAG_LOG = EnableFaceNotifier.class.getSimpleName();

	/** the number of items at least to be present in the gallery in order to notify the user */
	public static final int MIN_GALLERY_ITEMS = 100;

	public EnableFaceNotifier(Controller controller) {

		// The default callback asks the controller's notification controller to show the face
		// consent notification.
		this(controller, new NotificationTriggerCallback(() -> {
			NotificationController notificationController = controller.getNotificationController();
			notificationController.showFaceConsentNotification();
		}, true));

	}

	public EnableFaceNotifier(Controller controller, NotificationTriggerCallback callback) {
		super(controller, callback);
	}

	@Override
	public void trigger() {
		triggerCallback();
	}

    final boolean isActivable(Feature feature){
        return feature.getStatus() == Feature.Status.ACTIVATABLE;
    }

	/**
	 * Counts the items in the gallery
	 * @return the number of items in the gallery
	 */
	public int computeGalleryItemsCount() {
		// Stays 0 if opening or querying the table throws, so a failure reads as an empty gallery.
		int result = 0;
		SourcePlugin gallerySourcePlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
		Table metadata = gallerySourcePlugin.getMetadataTable();
		QueryResult qr = null;
		try{
			metadata.open();
			QueryFilter qf = metadata.createQueryFilter();
			// Only the id column is projected, because just the row count is read.
			qf.setProjection(new String[]{"id"});
			qr = metadata.query(qf);
			result = qr.getCount();
		}catch(Exception ex) {
			Log.error(TAG_LOG, "Failed to protected gallery items count", ex);
		} finally {
			try {
				qr.close();
			} catch (Exception e) {
				// Do nothing
			}
		}
		Log.debug(TAG_LOG, "Counting gallery items for face notification: "+result);
		return result;
	}

	@Override
	public boolean isEnabled(){
		Maybe<Feature> featureMaybe = new FaceFeatureCompat()
				.getFaceFeature()
				.firstElement();
		// The feature lookup is subscribed on the io scheduler while blockingGet waits for it, and
		// switchIfEmpty turns a stream with no feature into false, so the result is never null.
		return featureMaybe
				.map(feature-> isActivable(feature))
				.subscribeOn(Schedulers.io())
				.switchIfEmpty(Maybe.just(false))
				.blockingGet()
				;
	}
}
