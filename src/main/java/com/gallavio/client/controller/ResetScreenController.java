package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * The controller of the screen resetting one source: it starts a full sync of the source in the
 * direction the user chose and closes the screen.
 */
public class ResetScreenController {

    /** The server's items replace the device's. */
    public static final int DIRECTION_SERVER_TO_DEVICE = 0;
    /** The device's items replace the server's. */
    public static final int DIRECTION_DEVICE_TO_SERVER = 1;

    private final Controller controller;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;

    public ResetScreenController(Controller controller, SourcePlugin sourcePlugin, Screen screen) {
        this.controller = controller;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
    }

    /**
     * @param direction DIRECTION_SERVER_TO_DEVICE or DIRECTION_DEVICE_TO_SERVER; anything else
     *                  (no choice made) does nothing
     */
    public void reset(int direction) {
        if (direction != DIRECTION_SERVER_TO_DEVICE && direction != DIRECTION_DEVICE_TO_SERVER) {
            return;
        }
        Vector<RefreshablePlugin> sources = new Vector<RefreshablePlugin>();
        sources.add(sourcePlugin);
        controller.getRefreshTrigger().reset(sources, direction);
        controller.getDisplayManager().hideScreen(screen);
    }
}
