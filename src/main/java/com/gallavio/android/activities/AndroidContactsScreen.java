package com.gallavio.android.activities;

import com.gallavio.android.source.pim.PimView;
import com.gallavio.android.source.pim.contact.ContactView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;

/**
 * The contacts sync settings.
 */
public class AndroidContactsScreen extends AndroidPimScreen {

    @Override
    protected PimView createPimView() {
        return new ContactView();
    }

    @Override
    protected int getTitleId() {
        return R.string.type__contacts;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}
