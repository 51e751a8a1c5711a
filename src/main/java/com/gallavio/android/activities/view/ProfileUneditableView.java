/*
 * A read-only profile field: a LinearLayout from lay_uneditable_property holding a hint TextView
 * and a value TextView. setFocusable and setInputType do nothing because there is no input field.
 */
package com.gallavio.android.activities.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ProfileProperty;

public class ProfileUneditableView implements ProfileViewI {

    private LinearLayout linearLayout;
    private TextView hintTextView;
    private TextView valueTextView;

    @Override
    public void init(ViewGroup root) {
        // Inflated without attaching to root, so the caller adds getView() itself.
        linearLayout = (LinearLayout) LayoutInflater.from(root.getContext()).inflate(R.layout.lay_uneditable_property, root, false);
        hintTextView = (TextView) linearLayout.findViewById(R.id.layout_uneditable_hint);
        valueTextView = (TextView) linearLayout.findViewById(R.id.layout_uneditable_property);
    }

    @Override
    public View getView() {
        return linearLayout;
    }

    @Override
    public void setFocusable(boolean focusable) {
    }

    @Override
    public void setHint(String hint) {
        hintTextView.setText(hint);
    }

    @Override
    public void setText(String text) {
        valueTextView.setText(text);
    }

    @Override
    public void setInputType(ProfileProperty profileProperty) {

    }

}
