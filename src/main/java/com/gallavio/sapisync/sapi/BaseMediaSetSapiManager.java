package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Handle the SAPI media sets calls.
 *
 */
public abstract class BaseMediaSetSapiManager implements IMediaSetSapiManager {

    private static final String TAG_LOG = BaseMediaSetSapiManager.class.getSimpleName();

    private SapiHandler sapiHandler;

    /**
     * General constructor
     * @param sapiHandler the SapiHandler implementation for this specific SAPI
     * engine.
     * The method sapiHandler#query can throw a NotAuthorizedCallException when the
     * user is not authenticate to access some of the features.
     */
    public BaseMediaSetSapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Handle the media/set/save SAPI with the input JSON Object and return the landing-page
     * @param requestJSON root JSONObject for the request body.
     * @return MediaSetLandingPageResponse that wraps the url and the id that identifies the media set.
     */
    protected MediaSetLandingPageResponse callMediaSetSapi(JSONObject requestJSON) {

        // Stays null unless a reply is parsed; every caught failure below is only logged, so
        // callers must treat null as no landing page.
        MediaSetLandingPageResponse mediaSetLandingPageResponse = null;
        try {
            JSONObject landingPageReply = sapiHandler.query(
                    "media/set",
                    "save",
                    null,
                    null,
                    requestJSON,
                    "POST");

            mediaSetLandingPageResponse = createMediaSetLandingPageResponse(landingPageReply);

        } catch (NotSupportedCallException nsce) {
            Log.error(TAG_LOG, () ->  "Server doesn't support the SAPI call", nsce);

        } catch (NotAuthorizedCallException nae) {
            Log.error(TAG_LOG, () ->  "Server authentication failure, try to login again", nae);

        } catch (JSONException je) {
            Log.error(TAG_LOG, () ->  "JSON error", je);

        } catch (IOException ioe) {
            Log.error(TAG_LOG, () ->  "I/O error", ioe);
        }

        return mediaSetLandingPageResponse;
    }

    private MediaSetLandingPageResponse createMediaSetLandingPageResponse(JSONObject landingPageReply) {

        MediaSetLandingPageResponse mediaSetLandingPageResponse = null;
        // Only the presence of "success" is checked, not its value; a null reply or one without it
        // yields null.
        if (landingPageReply != null && landingPageReply.has("success")) {
            // A missing url or id becomes null inside a non-null response, so callers must check
            // each field.
            String url = landingPageReply.optString("url", null);
            String id = landingPageReply.optString("id", null);
            mediaSetLandingPageResponse = new MediaSetLandingPageResponse(url, id);
        } else {
            Log.error(TAG_LOG, () -> "Landing-page SAPI request failed");
        }

        return mediaSetLandingPageResponse;
    }
}
