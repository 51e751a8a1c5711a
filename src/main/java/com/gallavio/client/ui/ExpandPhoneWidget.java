/*
 * Defines the view side of a phone-space cleanup screen: setters for its message texts and for
 * showing or hiding each section, triggers for its background tasks, an alert checkbox, and access
 * to the hosting Screen.
 */
package com.gallavio.client.ui;

public interface ExpandPhoneWidget {

    Screen getScreen();

    void closeScreen();

    //Set dynamic messages
    void setWelcomeScreenMessage(String message);
    void setProgressMessage(String message);
    void setFreeableSpaceMessage(String message);
    void setCleanupPerformedMessage(String message);
    
    //Set visibility
    void setWelcomeScreenVisible(boolean value);
    void setProgressVisible(boolean value);
    void setSpaceComputedVisible(boolean value);
    void setCleanupButtonVisible(boolean value);
    void setCleanupPerformedVisible(boolean value);
    
    //Perform tasks
    void launchUpdateSpaceTask();
    void launchCheckIfSyncIsNeededTask();
    
    void setExpandPhoneAlertCheckbox(boolean checked);
}
