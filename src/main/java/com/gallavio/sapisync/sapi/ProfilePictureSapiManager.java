/*
 * Downloads profile pictures as raw bytes with GET queries to "profile/photo" using the action
 * "photodownload". There is one method each for the account owner, a family member and a label
 * member, and the last two add query parameters. Each result is checked with
 * SapiResultError.hasError, and any error found is logged through handleErrorInResponse. In that
 * case, or when an exception is thrown, the method returns null.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.Log;

import java.util.Vector;

public class ProfilePictureSapiManager implements IProfilePictureSapiManager {

    private final static String TAG_LOG = ProfilePictureSapiManager.class.getSimpleName();

    private SapiHandler sapiHandler;

    /**
     * Builds a fresh SapiHandler from the controller configuration on every call.
     */
    public static IProfilePictureSapiManager getNewInstance(){
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapi = new SapiHandler(configuration, configuration.getCredentialsProvider());
        return new ProfilePictureSapiManager(sapi);
    }

    /**
     * Public, so a SapiHandler can be supplied directly instead of the configured one.
     */
    public ProfilePictureSapiManager(SapiHandler sapi) {
        this.sapiHandler = sapi;
    }

    /**
     * @return the account owner profile picture content
     */
    @Override
    public byte[] getCurrentUserProfilePicture() {
        byte [] result;
        try {
            result = sapiHandler.query("profile/photo", "photodownload", "GET");
            if( SapiResultError.hasError(result) ) {
                Log.error(TAG_LOG, () -> "Error getting account picture profile");
                handleErrorInResponse(result);
                result = null;
            } else {
                Log.debug(TAG_LOG, () -> "Getting account picture profile went ok!");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error getting account picture profile", e);
            result = null;
        }
        return result;
    }

    /**
     * @return the family member profile picture content, or null if empty
     */
    @Override
    public byte [] getFamilyMemberProfilePicture(String familymember) {
        byte [] result;
        try {
            Vector<String> parameters = new Vector<String>();
            // The value goes in as it is, for example familymember=abc, and this code applies no
            // encoding.
            parameters.addElement(String.format("%s=%s", "familymember", familymember));
            result = sapiHandler.query("profile/photo", "photodownload", parameters, "GET");
            if( SapiResultError.hasError(result) ) {
                Log.error(TAG_LOG, () -> "Error getting family member picture profile");
                handleErrorInResponse(result);
                result = null;
            } else {
                // A zero-length body means the member has no picture, so it is reported as null
                // just like an error.
                if (result.length == 0) {
                    result = null;
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Unable to get family member profile picture from server", e);
            result = null;
        }
        return result;
    }

    /**
     * @return the label member profile picture content
     */
    @Override
    public byte [] getLabelMemberProfilePicture(String labelid, String jid) {
        byte [] result;
        try {
            Vector<String> parameters = new Vector<String>();
            // Both the label id and the member id (jid) are sent, as "labelid=..." and
            // "labelmember=...".
            parameters.addElement(String.format("%s=%s", "labelid", labelid));
            parameters.addElement(String.format("%s=%s", "labelmember", jid));
            result = sapiHandler.query("profile/photo", "photodownload", parameters, "GET");
            // Only error responses become null here, so an empty body comes back as a zero-length
            // array.
            if( SapiResultError.hasError(result) ) {
                Log.error(TAG_LOG, () -> "Error getting account picture profile for label member");
                handleErrorInResponse(result);
                result = null;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error getting account picture profile for label member", e);
            result = null;
        }
        return result;
    }

    /**
     * Logs the parsed server error, and does nothing when no error object can be extracted from
     * the bytes.
     */
    private void handleErrorInResponse(byte[] response) {
        SapiResultError error = SapiResultError.extractFromSapiResponse(response);
        if(error != null) {
            Log.error(TAG_LOG, () -> error.toString());
        }
    }
}
