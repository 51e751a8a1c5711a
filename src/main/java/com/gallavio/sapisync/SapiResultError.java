package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;

/**
 * A model object for simplifying reading of SAPI JSON responses.
 *
 * Once the JSON response is ready, it can be converted to an instance of SapiResultError doing one
 * of the following:
 *
 * SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(byte[] sapiResponse);
 *
 * OR
 *
 * SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(JSONObject
 * sapiResponse);
 *
 * Then it's possible to access to the error code:
 *
 * if(!StringUtil.isNullOrEmpty(sapiResultError.getCode())) {
 *     String errorCode = sapiResultError.getCode();
 *     //...
 * }
 *
 * And error message:
 *
 * if(!StringUtil.isNullOrEmpty(sapiResultError.getMessage())) {
 *     Log.error(TAG_LOG, sapiResultError.getMessage());
 * }
 *
 * And error cause:
 *
 * if(!StringUtil.isNullOrEmpty(sapiResultError.getCause())) {
 *     Log.error(TAG_LOG, sapiResultError.getCause());
 * }
 *
 */
public class SapiResultError {

    private static final String TAG_LOG = SapiResultError.class.getSimpleName();

    //
    // Holds the error code: e.g. PAS-1009, PHL-4026
    //
    private String code;

    //
    // Holds a user friendly error message: e.g., Service is unavailable
    //
    private String message;

    //
    // Holds a more technical error message, which usually is a cause of the current error
    //
    private String cause;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getCause() {
        return cause;
    }

    public SapiResultError() {
    }

    /**
    * Init a new instance without passing any additional details about the error
    **/
    public SapiResultError(String code) {
        this(code, null, null);
    }

    /**
    * Init a new instance simply providing an error code and a corresponding message
    **/
    public SapiResultError(String code, String message) {
        this(code, message, null);
    }

    /**
    * Init a new instance and fill its attributes with those provided
    *
    * @param code the error code (e.g., PAS-1009, PHL-4026)
    * @param message a user friendly error message (e.g., Service is unavailable)
    * @param cause  a technical description of the cause of the current error
    **/
    public SapiResultError(String code, String message, String cause) {
        setCode(code);
        setMessage(message);
        setCause(cause);
    }

    /**
    * Convenient method to extract a SapiResultError object directly from the result of a sapi server
    *       call. If the response cannot be parsed the value returned is null.
    * @param byteSapiResponse the byte[] object containing the full content of a sapi call in json format
    * @return a SapiResultError object initialized with the content of the json, or null
    **/
    public static SapiResultError extractFromSapiResponse(byte[] byteSapiResponse) {
        // Any failure, including null input or text that is not a JSON object, yields null instead
        // of an exception.
        SapiResultError e = null;
        try {
            JSONObject jsonResponse = byteToJSONResponse(byteSapiResponse);
            e = extractFromSapiResponse(jsonResponse);

        } catch (Exception ex) {
            //
            // Intentionally empty. In this case null is returned.
            //
        }
        return e;
    }

    /**
    * Convenient method to get an instance representing SAPI exception from this error model
    * @return a SapiException object initialized with the content of the error
    */
    public SapiException toSapiException() {
        // All three fields are copied as they are, including null ones.
        return new SapiException(getCode(), getMessage(), getCause());
    }

    /**
    * Convenient method to extract a SapiResultError object directly from the result of a sapi server
    *       call.
    * @param sapiResponse  the JSONObject containing the full content of a sapi call
    * @return A SapiResultError containing the error details in the response, if any. If there are no
    *       errors in the json response, all the fields have null values
    * @throws IllegalArgumentException when the parameter <code>sapiResponse</code> is null.
    **/
    public static SapiResultError extractFromSapiResponse(JSONObject sapiResponse) {

        // Unlike the byte[] overload, a null here throws instead of returning null.
        if (sapiResponse == null) {
            throw new IllegalArgumentException("SAPI response cannot be null");
        }

        SapiResultError sapiResultError = new SapiResultError();

        // Each field is read in its own try block, so a missing code still leaves message and
        // cause filled in.
        if (sapiResponse.has("error")) {
            JSONObject error = null;
            try {
                error = sapiResponse.getJSONObject("error");
            } catch (JSONException e) {
                error = new JSONObject();
            }
            try {

                sapiResultError.setCode(error.getString("code"));
            } catch (JSONException e) {
            }
            try {
                sapiResultError.setMessage(error.getString("message"));
            } catch (JSONException e) {
            }
            try {
                sapiResultError.setCause(error.getString("cause"));
            } catch (JSONException e) {
            }
        }

        // This is logged on every call, whether or not an "error" key was found; absent fields
        // print as null.
        final StringBuffer logMsg = new StringBuffer()
                .append("Error in SAPI response").append("\r\n")
                .append("code: ").append(sapiResultError.getCode()).append("\r\n")
                .append("cause: ").append(sapiResultError.getCause()).append("\r\n")
                .append("message: ").append(sapiResultError.getMessage()).append("\r\n")
                ;
        Log.error(TAG_LOG, logMsg::toString);

        return sapiResultError;
    }

    /**
    * Convenient method that permits to quickly know if a sapi (json) response contains an error
    */
    public static boolean hasError(JSONObject sapiResponse) {
        // A null response counts as having no error.
        return  sapiResponse == null ? false : sapiResponse.has("error");
    }

    /**
    * Convenient method that permits to quickly know if a sapi (json) response contains an error
    */
    public static boolean hasError(byte[] byteResponse) {
        boolean hasError = false;
        // Null or empty bytes, and bytes that do not parse as a JSON object, report no error.
        if(byteResponse != null && byteResponse.length != 0) {
            try {
                JSONObject jsonResponse = byteToJSONResponse(byteResponse);
                hasError = hasError(jsonResponse);

            } catch (Exception e) {
            }
        }
        return hasError;
    }

    private static JSONObject byteToJSONResponse(byte[] byteResponse) throws Exception {
        // Bytes are decoded as UTF-8. Text that is not a JSON object makes the JSONObject
        // constructor throw.
        JSONObject jsonResponse = new JSONObject(new String(byteResponse, "UTF-8"));
        return jsonResponse;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Returns the error code, error message, and error cause
     * @return a string representing the error code, cause and the error message
     */
    @Override
    public String toString() {
        // Null fields print as "null".
        String
                s =
                    String.format("error code: %s, message: %s, cause: %s",
                                  this.getCode(),
                                  this.getMessage(),
                                  this.getCause());
        return s;
    }
}
