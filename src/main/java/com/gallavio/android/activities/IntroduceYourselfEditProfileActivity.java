/*
 * Profile edit screen that makes the name required and adapts its texts to a mode read from the
 * intent extras. The mode picks the primary and secondary messages, the Next button title and the
 * validation error text. Pressing Next validates and saves the basic info fragment, then either
 * opens the invite-family screen or finishes with RESULT_OK. A successful family creation on that
 * screen also finishes this one. The mode is re-read from the extras on each use and defaults to
 * NORMAL.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtil;

public class IntroduceYourselfEditProfileActivity extends AbstractEditProfileActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the name required for the later checkFieldsAndSaveIfValid call made by the Next
        // item.
        basicPersonalInfoFragment.getController().setIsNameMandatory(true);

        IntroduceYourselfUtil.IntroduceYourselfMode mode = getModeFromExtras();

        // Both message views are set to visible after their text is set, whatever visibility the
        // layout starts them with.
        TextView primary = (TextView) findViewById(R.id.intro_primary_message);
        primary.setText(getPrimaryText(mode));
        primary.setVisibility(View.VISIBLE);

        TextView secondary = (TextView) findViewById(R.id.intro_secondary_message);
        secondary.setText(getSecondaryText(mode));
        secondary.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass's items are inflated first and the introduce menu is appended; returning
        // true displays the menu.
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_introduce, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The Next title depends on the mode, and the null check covers menus that lack this item.
        MenuItem nextMenuItem = menu.findItem(R.id.menuid_introduce_next);
        if (nextMenuItem != null) {

            IntroduceYourselfUtil.IntroduceYourselfMode mode = getModeFromExtras();
            nextMenuItem.setTitle(getTextNextButton(mode));
        }
        // Returns true without calling the superclass, so only this title update runs before
        // display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menuid_introduce_next:{
                // Passed to checkFieldsAndSaveIfValid as its success callback; the mode is read
                // again when it runs.
                Runnable onSuccess =  new Runnable() {
                    @Override
                    public void run() {
                        IntroduceYourselfUtil.IntroduceYourselfMode mode = getModeFromExtras();
                        if (IntroduceYourselfUtil.IntroduceYourselfMode.CREATE_FAMILY.equals(mode)) {

                            // onActivityResult looks for this screen's outcome under a request
                            // code equal to this screen id's ordinal.
                            Controller.getInstance().getDisplayManager().showScreenFromParent(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID, IntroduceYourselfEditProfileActivity.this, null);

                        } else {
                            // Outside create-family mode, the caller gets RESULT_OK and this
                            // screen closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                };

                // In NORMAL mode the error message is null; every other mode passes the shared
                // action error text.
                basicPersonalInfoFragment.getController().checkFieldsAndSaveIfValid(getMessageInCaseOfError(), onSuccess);

                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a create-family success closes this screen; any other result code, such as a
        // cancel, leaves it open for another try.
        if (requestCode == Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID.ordinal()) {
            if (resultCode == AndroidFamilyInviteScreen.RESULT_CREATE_FAMILY_SUCCESS) {
                finish();
            }
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID;
    }

    @Override
    protected String getTitleString() {
        return Controller.getInstance().getLocalization().getLanguage("introduce_yoursef_screen_title");
    }

    /**
     * ACTION_ON_LABEL, CREATE_FAMILY and the default case share the generic primary message, while
     * both join modes share the join message.
     */
    private String getPrimaryText(IntroduceYourselfUtil.IntroduceYourselfMode mode) {
        String result = "";

        Localization localization = Controller.getInstance().getLocalization();

        switch (mode) {
            case ACTION_ON_LABEL: {

                result = localization.getLanguage("introduce_yourself_primary_message");
                break;
            }
            case CREATE_FAMILY: {
                result = localization.getLanguage("introduce_yourself_primary_message");
                break;
            }
            case JOIN_FAMILY: {
                result = localization.getLanguage("introduce_yourself_join_primary_message");
                break;
            }
            case JOIN_LABEL: {
                result = localization.getLanguage("introduce_yourself_join_primary_message");
                break;
            }
            default: {
                result = localization.getLanguage("introduce_yourself_primary_message");
            }
        }

        return result;
    }

    private String getSecondaryText(IntroduceYourselfUtil.IntroduceYourselfMode mode) {
        String result = "";

        Localization localization = Controller.getInstance().getLocalization();

        switch (mode) {
            case ACTION_ON_LABEL: {
                String key = "introduce_yourself_label_actions";

                // The label type is sent as the localization tag, and an empty string is used when
                // the extra is missing.
                String labelType = getLabelTypeFromExtras();
                result =  Controller.getInstance().getLocalization().getLanguageWithTag(key, labelType);
                // A lookup that returns the key itself is replaced by empty text, so the raw key
                // is never shown for this mode.
                if (result.equals(key)) {
                    result = "";
                }
                break;
            }
            case CREATE_FAMILY: {
                result = localization.getLanguage("introduce_yourself_create_family_text");
                break;
            }
            case JOIN_FAMILY: {
                result = localization.getLanguage("introduce_yourself_join_family_text");
                break;
            }
            case JOIN_LABEL: {

                String labelType = getLabelTypeFromExtras();
                String key = "introduce_yourself_join_label_text";
                result =  Controller.getInstance().getLocalization().getLanguageWithTag(key, labelType);

                String labelName = getLabelNameFromExtras();
                // Every "${LABEL_NAME}" in the template is replaced with the label name from the
                // extras, or with an empty string when that extra is missing.
                result = StringUtil.replaceAll(result, "${LABEL_NAME}", labelName);
                break;
            }
            default: {
                result = localization.getLanguage("introduce_yourself_secondary_message");
            }
        }

        return result;
    }

    /**
     * Both join modes get their own button text; every other mode uses the generic next text.
     */
    private String getTextNextButton(IntroduceYourselfUtil.IntroduceYourselfMode mode) {
        String result = "";

        Localization localization = Controller.getInstance().getLocalization();

        switch (mode) {
            case ACTION_ON_LABEL: {
                result = localization.getLanguage("introduce_yourself_screen_next");
                break;
            }
            case CREATE_FAMILY: {
                result = localization.getLanguage("introduce_yourself_screen_next");
                break;
            }
            case JOIN_FAMILY: {
                result = localization.getLanguage("introduce_yourself_join_family_button");
                break;
            }
            case JOIN_LABEL: {
                result = localization.getLanguage("introduce_yourself_join_button");
                break;
            }
            default: {
                result = localization.getLanguage("introduce_yourself_screen_next");
            }
        }

        return result;
    }

    /**
     * Returns null only for NORMAL; every other mode gets the same action error text.
     */
    private String getMessageInCaseOfError() {
        IntroduceYourselfUtil.IntroduceYourselfMode mode = getModeFromExtras();
        if (mode.equals(IntroduceYourselfUtil.IntroduceYourselfMode.NORMAL)) {
            return null;
        } else {
            return  Controller.getInstance().getLocalization().getLanguage("introduce_yourself_error_for_action");
        }
    }

    /**
     * A missing bundle or a missing mode key both give NORMAL; otherwise the stored int is mapped
     * by fromValue.
     */
    private IntroduceYourselfUtil.IntroduceYourselfMode getModeFromExtras() {

        Bundle extras = getIntent().getExtras();
        IntroduceYourselfUtil.IntroduceYourselfMode result;

        if (extras == null) {
            result = IntroduceYourselfUtil.IntroduceYourselfMode.NORMAL;
        } else {
            if (!extras.containsKey("introduce_yourself_mode_param")) {
                result = IntroduceYourselfUtil.IntroduceYourselfMode.NORMAL;
            } else {
                int modeInt = extras.getInt("introduce_yourself_mode_param");
                result = IntroduceYourselfUtil.IntroduceYourselfMode.fromValue(modeInt);
            }
        }

        return result;
    }

    /**
     * Returns an empty string rather than null when extras or the key are missing, so the tag
     * lookup always gets a string; the label name getter below works the same way.
     */
    private String getLabelTypeFromExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            return "";
        } else {
            return extras.getString("label_type_param", "");
        }
    }

    private String getLabelNameFromExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            return "";
        } else {
            return extras.getString("label_name_param", "");
        }
    }
}
