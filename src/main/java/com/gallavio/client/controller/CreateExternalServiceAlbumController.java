/*
 * Creates an album on an external service in the background while a progress dialog blocks the
 * send screen. startCreationAlbum stores the privacy and attributes, shows the dialog, and runs a
 * creation task on a new thread with an AlbumCreationListener. The listener closes the dialog
 * using the stored progress id. On a successful response whose id is not "-1", it adds the new
 * album to the screen as the default. The listener reads the fields set by startCreationAlbum, so
 * overlapping calls overwrite each other's state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;

import java.util.HashMap;

public class CreateExternalServiceAlbumController {

    private static final String TAG_LOG = CreateExternalServiceAlbumController.class.getSimpleName();

    private DisplayManager displayManager;
    /**
     * -1 until a dialog has been shown; it holds the id of the most recent dialog only.
     */
    private int progressId = -1;
    private Controller controller;
    private Service service;
    private HashMap<String, String> albumAttributes;
    private String albumPrivacy;
    private SendItemScreen screen;

    public CreateExternalServiceAlbumController(Controller controller, Service service, SendItemScreen screen) {
        this.controller = controller;
        this.service = service;
        this.screen = screen;
        // The display manager must be set before startCreationAlbum, which uses it immediately.
        setDisplayManager(controller.getDisplayManager());
    }

    public void startCreationAlbum(final String albumPrivacy, final HashMap<String, String> albumAttributes) {
        this.albumPrivacy = albumPrivacy;
        this.albumAttributes = albumAttributes;
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting dialog");
        }
        progressId = displayManager.showProgressDialog(screen, controller.getLocalization().getLanguage("message_please_wait"));

        // The task runs off the calling thread so the progress dialog stays responsive.
        Thread albumTask = new Thread(new Runnable() {
            public void run() {
                AlbumCreationListener listener = new AlbumCreationListener();
                CreateExternalServiceAlbumTask task = new CreateExternalServiceAlbumTask(albumPrivacy, albumAttributes, listener, service, controller.getConfiguration());
                task.run();
            }
        });
        albumTask.start();
    }

    public boolean getImportantFieldsFromService(String attribute) {
        // True when the attribute is a key of the service's important-fields map, whether or not
        // that field is required.
        return ExternalServiceUtils.getImportantFieldsFromService(service).containsKey(attribute);
    }

    public boolean isFieldRequired(String attribute) {
        return ExternalServiceUtils.isFieldRequired(ExternalServiceUtils.getImportantFieldsFromService(service), attribute);
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    class AlbumCreationListener {

        public AlbumCreationListener() {
        }

        public void finishedCreation(boolean hadErrors, JSONObject response) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Finishing dialog " + progressId);
            }
            // The dialog is dismissed on both success and error, before the response is checked.
            displayManager.dismissProgressDialog(screen, progressId);

            if (!hadErrors && response != null) {
                String albumId = response.optString("id");
                if (!albumId.equals("-1")) {
                    // Builds the album from the service's attribute names for the stored
                    // attributes together with the stored privacy value.
                    screen.addAlbumAndMarkAsDefault(new Album(albumId, ExternalServiceUtils.getSAPINamesFromAttributes(albumAttributes), albumPrivacy));
                }
            }
        }
    }
}
