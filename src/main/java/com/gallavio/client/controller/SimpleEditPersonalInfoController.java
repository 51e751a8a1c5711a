/*
 * Narrows the base profile form to the first and last name. The constructor makes the name
 * required, and getPropertiesStateMap strips every other property from the map the base class
 * builds.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.view.EditPersonalInfoView;

import java.util.Iterator;
import java.util.SortedMap;

/**
 * The simple profile form: only the user's first and last name, which must be given.
 */
public class SimpleEditPersonalInfoController extends EditPersonalInfoController {

    public SimpleEditPersonalInfoController(EditPersonalInfoView editPersonalInfoView) {
        super(editPersonalInfoView);
        setIsNameMandatory(true);
    }

    @Override
    public SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertiesStateMap() {
        SortedMap<ProfileProperty.Property, ProfileProperty.State> map = super.getPropertiesStateMap();
        Iterator<ProfileProperty.Property> properties = map.keySet().iterator();
        while (properties.hasNext()) {
            ProfileProperty.Property property = properties.next();
            // Every other property, whatever its state, is dropped, so the map ends with at most
            // these two keys.
            if (property != ProfileProperty.Property.FIRSTNAME && property != ProfileProperty.Property.LASTNAME) {
                // Removing through the iterator keeps the key-set walk valid, whereas map.remove
                // here would break the iteration. The entries leave the very map that super
                // returned, and that map is what gets returned.
                properties.remove();
            }
        }
        return map;
    }
}
