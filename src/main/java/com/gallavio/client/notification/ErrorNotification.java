/*
 * Carries an error event over the message bus and turns it into an error crouton for the UI.
 * Callers build it with newInstance, which fills in the action name, detailed message and
 * persistence, and then call send to post it through BusService. A receiver calls toCroutonContent
 * with a Localization to get a crouton whose text names the action and whose click opens a dialog
 * with the detailed message.
 */
package com.gallavio.client.notification;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

public class ErrorNotification extends BusMessage {

    private String actionName;
    private String detailedMessage;
    private PersistenceType persistence;

    /**
     * Kept protected so that outside code creates instances through newInstance or a subclass.
     */
    protected ErrorNotification() {
    }

    public static ErrorNotification newInstance(String actionName,
            String detailedMessage,
            PersistenceType persistence) {
        ErrorNotification notification = new ErrorNotification();
        notification.setActionName(actionName);
        notification.setDetailedMessage(detailedMessage);
        notification.setPersistence(persistence);
        return notification;
    }

    public enum PersistenceType {
        PERMANENT,
        TEMPORARY;
    }

    /**
     * getActionName
     * @return the actionName
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * getDetailedMessage
     * @return the detailedMessage
     */
    public String getDetailedMessage() {
        return detailedMessage;
    }

    /**
     * getPersistence
     * @return the persistence
     */
    public PersistenceType getPersistence() {
        return persistence;
    }

    /**
     * setActionName
     * @param actionName the actionName to set
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * setDetailedMessage
     * @param detailedMessage the detailedMessage to set
     */
    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    /**
     * setPersistence
     * @param persistence the persistence to set
     */
    public void setPersistence(PersistenceType persistence) {
        this.persistence = persistence;
    }

    public CroutonContent toCroutonContent(Localization localization) {
        // The action name must be non-null, because String.replace throws NullPointerException on
        // a null replacement. Every ${ACTION} is replaced, so a template "Could not ${ACTION}"
        // with action "upload" gives "Could not upload".
        String text = localization.getLanguage("error_message_generic").replace("${ACTION}", getActionName());
        CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        croutonContent.setImage(CroutonContent.DEFAULT_IMAGE);
        // Persistence must be set before this call, since equals is invoked on it; only PERMANENT
        // makes the crouton permanent.
        croutonContent.setPermanent(getPersistence().equals(PersistenceType.PERMANENT));
        // The detailed message is read when the crouton is clicked, not when it is built, so a
        // later setDetailedMessage still shows. The dialog has no title and a localized close
        // button.
        croutonContent.setOnClickListener((Screen screen) -> {
            DialogManager dialogManager = PlatformFactory.getDialogManager();
            dialogManager.showAlertDialog(screen, null, getDetailedMessage(), localization.getLanguage("close_button"));
            return true;
        });
        return croutonContent;
    }

    public void send() {
        BusService.sendMessage(this);
    }
}
