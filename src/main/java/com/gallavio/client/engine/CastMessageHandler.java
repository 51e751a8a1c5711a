/*
 * Reacts to the two Cast bus messages. A ToggleCroutonBarMessage either shows a permanent crouton
 * naming the cast device or hides every crouton of the casting category. A DisconnectCastMessage
 * ends the cast. The Cast is fetched from PlatformFactory again on each message, and any other
 * message is only logged.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Receives the bus messages of {@link Cast}: it shows or hides the crouton of the cast in
 * progress, and disconnects the cast when asked.
 */
public class CastMessageHandler implements BusMessageHandler {
    private static final String TAG_LOG = CastMessageHandler.class.getSimpleName();

    private Controller controller;

    public CastMessageHandler(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Checking the log level first avoids building the message string when debug logging is
        // off.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }
        Cast cast = PlatformFactory.getCastController();
        if (message instanceof Cast.ToggleCroutonBarMessage) {
            if (((Cast.ToggleCroutonBarMessage) message).isShow()) {
                // The ${DEVICE} placeholder of the localized text is replaced by the cast's name.
                // For example, "Casting to ${DEVICE}" with the name "Living room" gives "Casting
                // to Living room".
                String text = StringUtil.replaceAll(controller.getLocalization().getLanguage("chromecast_casting_crouton"),
                        "${DEVICE}", cast.getCastName());
                CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.CHROMECAST_CASTING);
                PlatformFactory.tintCroutonContent(croutonContent);
                // Permanent, so it stays up until a hide message clears the whole casting
                // category.
                croutonContent.setPermanent(true);
                controller.getDisplayManager().showCrouton(croutonContent);
            } else {
                // The whole category is hidden rather than one crouton, so croutons left by
                // repeated show messages all go together.
                controller.getDisplayManager().hideAllCroutons(CroutonContent.CroutonCategory.CHROMECAST_CASTING);
            }
        } else if (message instanceof Cast.DisconnectCastMessage) {
            cast.disconnectCast();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
