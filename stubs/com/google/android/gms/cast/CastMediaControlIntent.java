// Stand-in for com.google.android.gms.cast.CastMediaControlIntent (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses.
package com.google.android.gms.cast;

/**
 * Media route control categories of Cast devices.
 */
public final class CastMediaControlIntent {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /**
     * Returns the control category of the devices that can run the given receiver application.
     *
     * @throws IllegalArgumentException if the application id is null
     */
    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
