/*
 * Turns failures and keys into user-facing text: one method picks a message key from a
 * SapiException's code, the other fills the app name into a looked-up message, both reading only
 * from the given Localization.
 */
package com.gallavio.client.localization;

import com.gallavio.sapisync.SapiException;
import com.gallavio.util.StringUtil;

public class LocalizationUtils {


    /**
     * Get a human readable message corresponding to the exception
     *
     * @param ex the exception
     * @return the human readable message
     */
    public static String getMessageFromException(Exception ex, Localization localization) {
        // The generic error text is the default, so any other exception type, or a SapiException
        // whose code matches none of the checks below, returns it.
        String msg = localization.getLanguage("status_generic_error");
        if(ex instanceof SapiException) {
            SapiException se = (SapiException) ex;
            if("HTTP-401".equals(se.getCode())) {
                msg = localization.getLanguage("status_invalid_credentials");
            } else if("NO_CONNECTION".equals(se.getCode())
            || "HTTP-400".equals(se.getCode()) ) {
                // A missing connection and an HTTP 400 both show the same network error message.
                msg = localization.getLanguage("status_network_error");
            } else if("HTTP-402".equals(se.getCode())) {
                msg = localization.getLanguage("status_payment_required");
            } else if("HTTP-403".equals(se.getCode())) {
                msg = localization.getLanguage("status_user_disabled");
            } else if("PRO-1122".equals(se.getCode())) {
                msg = localization.getLanguage("emailrequestscreen_msgInvalidEmail");
            }
        }
        return msg;
    }

    public static String getMessageWithAppName(Localization localization, String key) {
        String msg = localization.getLanguage(key);
        // The "${APP_NAME}" placeholder in the translated text takes the translation of
        // "app_name".
        return StringUtil.replaceAll(msg, "${APP_NAME}", localization.getLanguage("app_name"));
    }
}
