package com.gallavio.client.ui.view;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.ui.Screen;

/**
 * The form editing the user's profile.
 */
public interface EditPersonalInfoView {

    Screen getScreen();

    /**
     * The value the user typed for the given property.
     */
    String getUserProvidedValueFor(ProfileProperty.Property property);

    /**
     * @param message the error to show, or null on success
     */
    void showPropertyValidationResult(ProfileProperty.Property property, boolean success, String message);

    void reloadFields();

    void removeFocusFromViews();
}
