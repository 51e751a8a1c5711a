/*
 * Wraps one profile property's view, choosing the editable or read-only ProfileViewI from
 * property.isEditable() at construction and forwarding every setter to it.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

public class ProfileView {

    private ProfileViewI profileViewI;
    private View view;

    public ProfileView(ProfileProperty property, ViewGroup root){
        setView(property.isEditable(), root);
    }

    /**
     * init runs before getView, so the cached view is the one the implementation just inflated.
     */
    private void setView(boolean isEditable, ViewGroup root){
        if (isEditable){
            profileViewI = new ProfileEditableView();
        } else {
            profileViewI = new ProfileUneditableView();
        }
        profileViewI.init(root);
        view = profileViewI.getView();
    }

    public View getView(){
        return view;
    }

    public void setHint(String text){
        profileViewI.setHint(text);
    }

    public void setText(String text){
        profileViewI.setText(text);
    }

    public void setFocusable(boolean focusable){
        profileViewI.setFocusable(focusable);
    }

    public void setInputType(ProfileProperty profileProperty) {
        profileViewI.setInputType(profileProperty);
    }
}
