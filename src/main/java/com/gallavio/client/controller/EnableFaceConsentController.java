package com.gallavio.client.controller;

import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Controller class to handle the enable-face-consent status.
 * It provides methods to get and update this setting.
 */
@Deprecated
public class EnableFaceConsentController {

    /**
     * Property FACE_RECOGNITION_ENABLED is used to store if the current user has enabled
     * the face recognition.
     */
    public static final String FACE_RECOGNITION_ENABLED = "face-recognition.enable";

    /**
     * Property FACE_RECOGNITION_TIMESTAMP is used to store the timestamp at which
     * the user has enabled/rejected the face recognition.
     */
    public static final String FACE_RECOGNITION_TIMESTAMP = "face-recognition.enable-date";

    /**
     * Key telling whether the face recognition popup should be shown.
     */
    public static final String FACE_RECOGNITION_SHOW_DIALOG = "FACE_RECOGNITION_SHOW_DIALOG";

    private static final String TAG_LOG = EnableFaceConsentController.class.getSimpleName();

    private PropertiesHandler propertiesHandler;

    @Deprecated
    public EnableFaceConsentController() {
        propertiesHandler = new PropertiesHandler(Controller.getInstance());
    }

    /**
     * Check on the server if the user has given the face recognition consent
     * @return true if the consent has been given already, or if the check failed
     */
    @Deprecated
    public boolean hasFaceConsentBeenGiven() {
        Log.debug(TAG_LOG, "Retrieving properties to show face disclamer.");

        boolean isFaceConsent;

        Vector<String> properties = new Vector<String>();
        properties.add(FACE_RECOGNITION_ENABLED);

        try {
            // Consent counts as given whenever the key exists, whatever its value, so a stored
            // "false" also counts.
            isFaceConsent = propertiesHandler.getProperties(properties).containsKey(FACE_RECOGNITION_ENABLED);
        } catch (final Exception e) {
            Log.error(TAG_LOG, "Issue while retrieving properties:", e);
            // A failed lookup is treated as consent already given, matching the javadoc.
            isFaceConsent = true;
        }

        return isFaceConsent;
    }

    /**
     * Set the consent setting on the server
     * @param newValue new setting
     */
    @Deprecated
    public void setFaceConsentEnabled(final boolean newValue) {
        final HashMap<String, String> properties = new HashMap<String, String>();
        properties.put(FACE_RECOGNITION_ENABLED, String.valueOf(newValue));
        // Every consent change is sent together with a fresh timestamp in the same request.
        putTimestampProperty(properties);
        sendPropertiesAsync(properties);
    }

    /**
     * Writes/updates the popup timestamp property on the server with the current date.
     */
    @Deprecated
    public void updatePopupTimestamp() {
        final HashMap<String, String> properties = new HashMap<String, String>();
        putTimestampProperty(properties);
        sendPropertiesAsync(properties);
    }

    private void putTimestampProperty(final HashMap<String, String> properties) {
        // Milliseconds since the epoch. This number does not depend on time zone, so the GMT
        // calendar does not change it.
        properties.put(FACE_RECOGNITION_TIMESTAMP, String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()));
    }

    private void sendPropertiesAsync(final HashMap<String, String> properties) {
        // Fire-and-forget on the io scheduler. The caller returns at once and never learns whether
        // the write succeeded.
        Completable.fromRunnable(() -> sendProperties(properties))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void sendProperties(final HashMap<String, String> properties) {
        try {
            // Exceptions are caught and logged here, so the Completable never errors; subscribe()
            // has no error handler.
            propertiesHandler.setProperties(properties);
        } catch (final Exception e) {
            Log.error(TAG_LOG, "Issue while saving properties.", e);
        }
    }
}
