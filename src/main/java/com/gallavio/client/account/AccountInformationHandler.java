/*
 * Fetches and uploads the current user's profile picture over SAPI and mirrors the picture bytes
 * into Configuration, saving after each change. Both public methods return a new
 * AccountInformation that is filled only on success. One SapiHandler is built in the constructor
 * through the overridable createSapiHandler. It is shared by the picture manager used for reading
 * and by the upload query.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.IProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class AccountInformationHandler {
    private static final String TAG_LOG = AccountInformationHandler.class.getSimpleName();

    private IProfilePictureSapiManager profilePictureSapiManager;

    private SapiHandler sapiHandler;

    private Configuration configuration;

    /**
     * Form field name the upload sends the file under; UPLOAD_TYPE gives its content type.
     */
    private final String UPLOAD_PICTURE_PARAM = "input_photo_0";

    private final String UPLOAD_TYPE = "image/jpeg";

    public AccountInformationHandler(Configuration configuration) {
        this.configuration = configuration;
        // createSapiHandler runs during construction, so a subclass override executes before that
        // subclass's own fields are initialized.
        this.sapiHandler = createSapiHandler(configuration);
        profilePictureSapiManager = new ProfilePictureSapiManager(sapiHandler);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public AccountInformation getAccountProfilePicture() throws Exception {

        AccountInformation account = new AccountInformation();

         // A null result leaves the returned AccountInformation unfilled and Configuration
         // unchanged.
         byte[] profilePicture = profilePictureSapiManager.getCurrentUserProfilePicture();
         if(profilePicture != null) {
             if (profilePicture.length == 0) {
                 byte[] byteArray = new byte[1];
                 Arrays.fill(byteArray, (byte)1);
             }
            // An empty array still gets stored and saved as the user picture.
            account.setPictureProfile(profilePicture);
            configuration.setUserPicture(profilePicture);
            configuration.save();
         }
        return account;
    }

    public AccountInformation uploadAccountProfilePicture(File file) throws Exception {
        AccountInformation account = new AccountInformation();
        try {
            JSONObject resp = handleSapiQuery("profile/photo", "photosave", file, UPLOAD_PICTURE_PARAM, UPLOAD_TYPE, "POST");
            // Only after a SAPI success is the local file read back and cached. On an error
            // response the result keeps its defaults.
            if (!SapiResultError.hasError(resp)) {
                account.setUploadPictureProfile(true);
                InputStream targetStream = new FileInputStream(file);
                InputStream is = new BufferedInputStream(targetStream);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // Copies the file one byte at a time for as long as the buffered stream
                    // reports bytes available.
                    while (is.available() > 0) {
                        bos.write(is.read());
                    }
                } finally {
                    // The stream is closed even when reading throws.
                    is.close();
                }
                byte[] imageFileInByte = bos.toByteArray();
                account.setPictureProfile(imageFileInByte);
                configuration.setUserPicture(imageFileInByte);
                configuration.save();
            } else {
                Log.error(TAG_LOG, "Error on sapi profile/photo action photosave, uploading new account picture profile");
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        }
        return account;
    }

    private JSONObject handleSapiQuery(String name, String action, File file,
            String param, String type, String requestMethod) throws Exception {
        JSONObject resp = sapiHandler.queryUploadPictureProfile(name, action, file, param,
                type, requestMethod);
        return resp;

    }

    private boolean hasError(byte[] sapiResponse) {
        return sapiResponse == null;
    }

}
