/*
 * Builds one row per profile property reported by the controller, in the sorted map's key order,
 * and lets the controller read typed values and push validation results through the view
 * interface. The property-state map is fetched lazily once and cached. reloadFields drops that
 * cache and the row map, then clears and rebuilds the container on the UI thread. Only editable
 * properties are registered for value reads and error display, so read-only rows return null and
 * ignore validation results. The controller field is protected so a subclass constructor can
 * replace it.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.view.ProfileView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.controller.SimpleEditPersonalInfoController;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.EditPersonalInfoView;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class BasicPersonalInfoFragment extends BasicFragment implements EditPersonalInfoView {

    /**
     * Holds editable rows only; a property missing here means it is read-only or not shown.
     */
    private Map<ProfileProperty.Property, TextInputLayout> propertyViewMap = new HashMap<>();
    /**
     * Rebuilt wholesale by each appendFields call from the same keys as the state map.
     */
    private Map<ProfileProperty.Property, ProfileProperty> propertyProfilePropertyMap = new HashMap<>();
    private ViewGroup propertyContainer;
    /**
     * Null means not fetched yet; reloadFields resets it so the next build asks the controller
     * again.
     */
    private SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyStateMap = null;

    /**
     * Default controller, assigned by the field initializer; a subclass constructor can overwrite
     * it before any view is built.
     */
    protected EditPersonalInfoController editPersonalInfoController = new SimpleEditPersonalInfoController(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraeditpersonalinfo, container, false);
        propertyContainer = (ViewGroup) view.findViewById(R.id.edit_personal_info_property_container);
        return view;
    }

    private SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertyStateMap() {
        if (propertyStateMap == null) {
            propertyStateMap = editPersonalInfoController.getPropertiesStateMap();
        }
        return propertyStateMap;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so propertyContainer is already set when rows are appended.
        appendFields();
    }

    private void appendFields() {
        SortedMap<ProfileProperty.Property, ProfileProperty.State> properties = getPropertyStateMap();
        // Replacing the map, rather than adding to it, keeps properties dropped since the last
        // load from lingering.
        propertyProfilePropertyMap = getInfoList(properties);
        // Add the fields to the UI
        for (ProfileProperty.Property p : properties.keySet()) {
            ProfileProperty property = propertyProfilePropertyMap.get(p);
            ProfileView profileView = new ProfileView(property, propertyContainer);
            // Read-only rows are still displayed but are not registered, so
            // getUserProvidedValueFor returns null for them.
            if (property.isEditable()) {
                propertyViewMap.put(p, (TextInputLayout) profileView.getView());
            }
            boundView(profileView, property);
            propertyContainer.addView(profileView.getView());
        }
    }

    private void boundView(ProfileView profileView, ProfileProperty p) {
        profileView.setHint(p.getHint());
        profileView.setText(p.getValue());
        // Non-editable rows are made unfocusable, so the user cannot place the cursor in them.
        profileView.setFocusable(p.isEditable());
        profileView.setInputType(p);
    }

    @Override
    public void removeFocusFromViews() {
        // Move the focus to a top level view so that the field views lose it
        View layout = getActivity().findViewById(R.id.account_settings_main_layout);
        layout.requestFocus();
    }

    private TextInputLayout getView(ProfileProperty.Property property) {
        return propertyViewMap.get(property);
    }

    /**
     * Queries the controller once per key and returns a new map, so the result has exactly the
     * keys of the state map.
     */
    private Map<ProfileProperty.Property, ProfileProperty> getInfoList(SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyList) {
        Map<ProfileProperty.Property, ProfileProperty> map = new HashMap<>();

        for (ProfileProperty.Property p : propertyList.keySet()) {
            map.put(p, editPersonalInfoController.getProfileProperty(p));
        }
        return map;
    }


    @Override
    public String getUserProvidedValueFor(ProfileProperty.Property p) {
        TextInputLayout l = getView(p);
        // Null when the property has no editable row; otherwise the current text of its EditText.
        return l != null ? l.getEditText().getText().toString() : null;
    }

    @Override
    public void showPropertyValidationResult(ProfileProperty.Property p, boolean success, String message) {
        TextInputLayout textInputLayout = getView(p);
        if (textInputLayout != null) {
            // On success this turns error display off, hiding any earlier message; on failure it
            // enables it and sets the new message.
            textInputLayout.setErrorEnabled(!success);
            if (!success) {
                textInputLayout.setError(message);
            }
        }
    }

    @Override
    public void reloadFields() {
        // Cache and row map are cleared at once on the calling thread, while the view removal and
        // rebuild are posted to the UI thread, where view changes must happen.
        propertyStateMap = null;
        propertyViewMap.clear();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                propertyContainer.removeAllViews();
                appendFields();
            }
        });
    }

    /*
     * Return the hosting activity as a Screen
     */
    @Override
    public Screen getScreen() {
        // Throws ClassCastException if the hosting activity does not implement Screen.
        return ((Screen) getActivity());
    }

    public EditPersonalInfoController getController() {
        return editPersonalInfoController;
    }
}
