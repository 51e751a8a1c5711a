package com.gallavio.android.activities.view;

import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ProfileProperty;

/**
 * An editable profile field backed by a TextInputLayout inflated from lay_editable_property. Each
 * setter forwards to the layout or to its EditText, so init must run first.
 */
public class ProfileEditableView implements ProfileViewI {

    private TextInputLayout textInputLayout;

    @Override
    public void init(ViewGroup root) {
        textInputLayout = createPropertyView(root);
    }

    private TextInputLayout createPropertyView(ViewGroup root) {
        // attachToRoot is false, so root only supplies layout parameters and the caller must add
        // getView() to a parent itself.
        return (TextInputLayout) LayoutInflater.from(root.getContext()).inflate(R.layout.lay_editable_property, root, false);
    }

    /**
     * Phone numbers get the phone keypad and email gets the email-address variation. Every other
     * property gets plain text. All three cases turn suggestions off.
     */
    private int getInputType(ProfileProperty.Property property){
        switch (property){
            case PHONENUMBER:
                return  InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            case EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    @Override
    public View getView() {
        return textInputLayout;
    }

    @Override
    public void setFocusable(boolean focusable) {
        textInputLayout.getEditText().setFocusable(focusable);
    }

    @Override
    public void setHint(String hint) {
            // The hint is set on the layout rather than the EditText, so it shows as the layout's
            // floating label.
            textInputLayout.setHint(hint);
    }

    @Override
    public void setText(String text) {
        textInputLayout.getEditText().setText(text);
    }

    @Override
    public void setInputType(ProfileProperty profileProperty) {
        textInputLayout.getEditText().setInputType(getInputType(profileProperty.getProperty()));
    }

}
