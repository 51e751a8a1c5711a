// Stand-in for android.support.v7.app.MediaRouteDialogFactory (support library mediarouter-v7,
// which is not served for the support library).
package android.support.v7.app;

/**
 * Creates the dialog a {@link MediaRouteButton} shows for a selected route.
 */
public class MediaRouteDialogFactory {

    public MediaRouteDialogFactory() {
    }

    /**
     * Returns a new fragment holding the controller dialog of the selected route.
     */
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
