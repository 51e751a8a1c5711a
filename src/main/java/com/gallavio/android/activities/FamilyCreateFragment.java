/*
 * Shows the family-creation screen: a create button and a side-menu alert checkbox whose state is
 * stored in Configuration. A create click first checks connectivity. When connected, it opens the
 * introduce-yourself screen if both first and last name are blank, and the invite-members screen
 * otherwise. It then reports the creation to the monitor either way.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class FamilyCreateFragment extends BasicFragment {
    
    /**
     * These fields are set in onCreateView and stay null before it runs.
     */
    CheckBox familyAlertCheckBox;
    Button createButton;
    Localization localization;
    Configuration configuration;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frafamilycreate, container, false);
        
        // Must be assigned before initAlertCheckbox and before any click, since both use them.
        localization = Controller.getInstance().getLocalization();
        configuration = Controller.getInstance().getConfiguration();
        
        createButton = (Button) view.findViewById(R.id.frafamilycreate_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateButtonClick();
            }
        });
        
        familyAlertCheckBox = (CheckBox) view.findViewById(R.id.frafamilycreate_sidemenu_alert_checkbox);
        initAlertCheckbox();
        
        return view;
    }
    
    private void initAlertCheckbox() {
        // The checkbox is set before its listener is attached, so loading the stored state does
        // not write it straight back to configuration.
        familyAlertCheckBox.setChecked(configuration.isFamilyCreateSidemenuAlertCheckBoxStatusEnabled());
        familyAlertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configuration.setFamilyCreateSidemenuAlertCheckBoxStatusEnabled(isChecked);
                // Saved on every toggle so the choice survives a restart.
                configuration.save();
            }
        });
        
    }

    private void showInviteMembers() {
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID);
    }

    private void onCreateButtonClick() {
        String message = Controller.getInstance().getLocalization().getLanguage("no_connection_toast");        
        // When offline this shows the message and returns false, and then nothing happens,
        // including the monitor report; the cast needs the container activity to implement Screen.
        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getContainerActivity(), message)) {
            boolean introduce = false;
            // Both names must be blank: with first name "Ann" and an empty last name, introduce
            // stays false and invite members is shown.
            if (StringUtil.isNullOrEmpty(Controller.getInstance().getConfiguration().getFirstName())
                    && StringUtil.isNullOrEmpty(Controller.getInstance().getConfiguration().getLastName())) {
                introduce = true;
            }
            if (introduce) {
                showIntroduce();
            } else {
                showInviteMembers();
            }
            // Reported after navigating, whichever screen was chosen.
            reportCreationToMonitor();
        }
    }

    private void reportCreationToMonitor() {
        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.FAMILYHUB.toString(),
                createBundleWithActionName("monitor_tag_family_create"));
    }
    
    /**
     * Builds a one-entry map whose key is the localized action tag and whose value is the
     * localized name for actionTagName.
     */
    private HashMap<String, String> createBundleWithActionName(String actionTagName) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage(actionTagName));
        return result;
    }

    private void showIntroduce() {
        // Passes the extras built for the create-family case to the introduce-yourself screen.
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID,
                IntroduceYourselfUtil.getExtrasForCreateFamily());
    }
}
