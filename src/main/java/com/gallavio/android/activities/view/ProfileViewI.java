/*
 * The common contract for profile field views. init(root) must come first, because the other
 * methods use the views it creates.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

public interface ProfileViewI {

    void init(ViewGroup root);

    View getView();

    void setHint(String hint);

    void setText(String text);

    void setFocusable(boolean focusable);

    void setInputType(ProfileProperty profileProperty);

}
