package com.gallavio.android.services;

import com.gallavio.androidsync.R;

/**
 * Android resources of the external services.
 */
public class ExternalServiceUtils {

    /**
     * Returns the icon of the service with the given name, or 0 when the app has none.
     */
    public static int getServiceIconId(String serviceName) {
        if ("facebook".equals(serviceName)) {
            return R.drawable.myconnection_icon_facebook;
        } else if ("dropbox".equals(serviceName)) {
            return R.drawable.myconnection_icon_dropbox;
        } else if ("gmail".equals(serviceName)) {
            return R.drawable.myconnection_icon_gmail;
        } else if ("instagram".equals(serviceName)) {
            return R.drawable.myconnection_icon_instagram;
        }
        return 0;
    }
}
