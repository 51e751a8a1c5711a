/*
 * Drives an edit-profile form by building a per-property state map, checking what the user typed
 * in the view and scheduling a network task that saves the merged profile. The map starts from
 * each property's default state, marks login fields from the stored system-information JSON as
 * UNEDITABLE and drops USERID for auth type 1. checkFieldsAndSaveIfValid is the entry point: it
 * checks the connection, runs validateAll, asks for a password when sensitive fields changed, then
 * calls saveValues and the success callback. Validation, saving and change detection all read the
 * same cached map, which onProfileUpdateError clears on certain server error codes so it is
 * rebuilt when the view reloads its fields.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.EditPersonalInfoView;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.JSONUtil;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class EditPersonalInfoController {
    
    /**
     * Built lazily by getPropertiesStateMap and set back to null by onProfileUpdateError. A
     * TreeMap over enum keys iterates in declaration order, so fields are checked and saved in a
     * stable order.
     */
    SortedMap<ProfileProperty.Property,ProfileProperty.State> propertiesStateMap; 

    /**
     * When true, isNameValid demands a first or last name even if the stored profile has neither.
     */
    private boolean isNameMandatory = false;

    private final EditPersonalInfoView personalInfoView;

    public EditPersonalInfoController(EditPersonalInfoView editPersonalInfoView) {
        personalInfoView = editPersonalInfoView;
    }

    public void setIsNameMandatory(boolean isNameMandatory) {
        this.isNameMandatory = isNameMandatory;
    }

    /**
     * Returns a new map each call, with every enum constant mapped to its own default state.
     */
    private static SortedMap<ProfileProperty.Property,ProfileProperty.State> getAllPropertiesMap() {
        SortedMap<ProfileProperty.Property,ProfileProperty.State> map = new TreeMap<ProfileProperty.Property,ProfileProperty.State>();
        for (ProfileProperty.Property property : EnumSet.allOf(ProfileProperty.Property.class)) {
            map.put(property, property.getDefaultState());
        }
        return map;
    }

    public SortedMap<ProfileProperty.Property,ProfileProperty.State> getPropertiesStateMap() {
        // The state map is built only once and cached
        if (propertiesStateMap == null) {
            // Stays cached until onProfileUpdateError resets it, so later changes to system
            // information or auth type are not picked up before then.
            propertiesStateMap = getAllPropertiesMap();
            //based on which property is uneditable, we set the current property state in the state map
            List<? extends ProfileProperty.Property> uneditableProperties = getUneditableProperties();
            for (ProfileProperty.Property property : uneditableProperties) {
                // Membership is tested against a newly built map of every constant, not against
                // propertiesStateMap, so each listed login field is marked UNEDITABLE.
                if (getAllPropertiesMap().containsKey(property)) {
                    propertiesStateMap.put(property, ProfileProperty.State.UNEDITABLE);
                }
            }
            
            // The user id is not shown for auth type 1
            if (Controller.getInstance().getConfiguration().getAuthType() == 1) {
                // Because the key is removed, USERID is also skipped by validateAll, saveValues
                // and both change checks.
                propertiesStateMap.remove(ProfileProperty.Property.USERID);
            }
        }
        return propertiesStateMap;
    }

    /**
     * Does nothing when offline, where the display manager gets the no_connection_toast text, or
     * when any field fails validation. onSuccess runs right after the save task is scheduled, not
     * after the server answers. messageInCaseOfError is passed through to the update task.
     */
    public void checkFieldsAndSaveIfValid(String messageInCaseOfError,
                                          final Runnable onSuccess) {
        DisplayManager dm = Controller.getInstance().getDisplayManager();
        Localization localization = Controller.getInstance().getLocalization();
        if(dm.isConnectionAvailableOrDisplayMessage(personalInfoView.getScreen(), localization.getLanguage("no_connection_toast"))) {
            if (validateAll()){
                // Wraps the save step so it can run from the password dialog or at once;
                // validationPassword is null on the direct path.
                DialogManager.EditTextCallback continueTask = new DialogManager.EditTextCallback() {
                    @Override
                    public void onCallback(String validationPassword) {
                        saveValues(messageInCaseOfError, validationPassword);

                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                };

                // For example, with the password-validation feature supported, auth type 0 and a
                // changed sensitive field, the save waits until the user confirms the dialog.
                if (needPasswordValidation()) {
                    PlatformFactory.getDialogManager().showEditTextDialog(
                            personalInfoView.getScreen(),
                            localization.getLanguage("edit_profile_validate_password_title"),
                            null,
                            true,
                            localization.getLanguage("edit_profile_validate_password_button_ok"),
                            continueTask,
                            null,
                            null
                    );
                } else {
                    // No prompt is needed, so the save runs on this thread with a null password.
                    continueTask.onCallback(null);
                }
            }
        }
    }

    /**
     * True only when the server supports password validation for profile edits, auth type is 0 and
     * at least one sensitive property differs from its stored value.
     */
    private boolean needPasswordValidation() {
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.PASSWORD_VALIDATION_IN_EDIT_PROFILE)) {
            if (Controller.getInstance().getConfiguration().getAuthType() == 0) {
                return sensitivePropertiesChanged();
            }
        }
        return false;
    }

    /**
     * Passes a null error message, so the update task gets no custom text.
     */
    public void checkFieldsAndSaveIfValid(final Runnable onSuccess) {
        checkFieldsAndSaveIfValid(null,onSuccess);
    }

    /**
     * Every editable field is checked and its error display set or cleared, even after an error is
     * found, so all errors show at once. UNEDITABLE fields are skipped and their display is left
     * as it was.
     */
    protected boolean validateAll(){
        boolean hasError=false;

        for(ProfileProperty.Property key : getPropertiesStateMap().keySet()){
            if(getPropertiesStateMap().get(key).equals(ProfileProperty.State.UNEDITABLE)){
                continue;
            }
            String text = personalInfoView.getUserProvidedValueFor(key);
            String message = validate(key,text);
            if(StringUtil.isNotNullNorEmpty(message)){
                hasError = true;
                // show validation in field
                personalInfoView.showPropertyValidationResult( key,false,message);
            }else{
                // clear any previous error message
                personalInfoView.showPropertyValidationResult(key,true, null);
            }
        }
        // Runs after the field loop, so its messages replace whatever the loop set on LASTNAME and
        // FIRSTNAME.
        boolean nameValid = isNameValid();
        if (!nameValid){
            String error_string = Controller.getInstance().getLocalization().getLanguage("first_last_name_error_message");
            personalInfoView.showPropertyValidationResult(ProfileProperty.Property.LASTNAME, false, error_string);
            // FIRSTNAME is flagged invalid with a blank message, while the explanation appears
            // only under LASTNAME.
            personalInfoView.showPropertyValidationResult(ProfileProperty.Property.FIRSTNAME, false, " ");
        }
        return !hasError && nameValid;
    }

    /**
     * A name is required when isNameMandatory is set or the stored profile already has a first or
     * last name. In that case at least one typed name must be non-empty. For example, stored first
     * name "Ann" with both fields cleared gives false, while an empty stored profile that is not
     * mandatory always passes.
     */
    private boolean isNameValid() {
        boolean nameValid = true;
        ProfileModel pm = new ProfileHelper(Controller.getInstance()).getProfileFromConfiguration();
        String firstName = pm.getFirstname();
        String lastName = pm.getLastname();
        if(isNameMandatory || !StringUtil.isNullOrEmpty(firstName) || !StringUtil.isNullOrEmpty(lastName)) {
            // get what the user typed
            firstName = personalInfoView.getUserProvidedValueFor(ProfileProperty.Property.FIRSTNAME);
            lastName = personalInfoView.getUserProvidedValueFor(ProfileProperty.Property.LASTNAME);
            if (StringUtil.isNullOrEmpty(firstName) && StringUtil.isNullOrEmpty(lastName)) {
                nameValid = false;
            }
        }
        return nameValid;
    }


    /**
     * Copies each non-null typed value, for every key in the state map including UNEDITABLE ones,
     * onto the profile read from configuration. A null value keeps the stored one. The profile is
     * then sent through a task scheduled with priority 20 as a generic network operation; this
     * method does not wait for it.
     */
    protected void saveValues(String messageInCaseOfError, String validationPassword) {
        ProfileHelper helper = new ProfileHelper(Controller.getInstance());

        ProfileModel pm = helper.getProfileFromConfiguration();

        for(ProfileProperty.Property key : getPropertiesStateMap().keySet()){
            String value = personalInfoView.getUserProvidedValueFor(key);
            if(value != null){
                pm.setProperty(key,value);
            }
        }
        Task task = null;
        task = helper.new UpdateUserProfileAndConfigurationTask(pm,this,
                messageInCaseOfError, validationPassword);
        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task,20 , TaskType.TYPE_GENERIC_NETWORK_OPERATION);

        personalInfoView.removeFocusFromViews();
    }

    /**
     * Returns true at the first changed property. Properties missing from the state map, such as
     * USERID under auth type 1, are never compared.
     */
    public boolean hasUnsavedChanges(){
        boolean hasChanged=false;
        for(ProfileProperty.Property property : getPropertiesStateMap().keySet()){
            if(propertyChanged(property)){
                hasChanged=true;
                break;
            }
        }
        return hasChanged;
    }

    /**
     * Same scan as hasUnsavedChanges, limited to properties that report themselves as sensitive.
     */
    private boolean sensitivePropertiesChanged() {
        boolean hasChanged = false;
        for (ProfileProperty.Property property : getPropertiesStateMap().keySet()){
            if (property.isSensitive() && propertyChanged(property)) {
                hasChanged = true;
                break;
            }
        }
        return hasChanged;
    }

    /**
     * This method checks if an update to the backend is necessary
     *
     * @return true if the value provided by the user differs from the stored one
     */
    private boolean propertyChanged(ProfileProperty.Property property) {
        String text = personalInfoView.getUserProvidedValueFor(property);
        String savedProperty = getProfileProperty(property).getValue();
        // if saved property is null, just assign an empty string,
        // so that a missing stored value compares as empty
        if(savedProperty == null){
            savedProperty = "";
        }

        // A null typed value counts as unchanged. For example, stored null with typed "" is no
        // change, but typed "a" is a change.
        return text != null && !text.equals(savedProperty);
    }

    /**
     * Validates profile values
     *
     * @param text
     * @param property
     */
    protected String validate(ProfileProperty.Property property, String text) {
        String error = null;
        switch(property){

            case PHONENUMBER: {
                if(!StringUtil.isNullOrEmpty(text)){
                    // validate phone only if it is not null or empty
                    ProfileHelper helper = new ProfileHelper(Controller.getInstance());
                    if(!helper.isValidPhoneNumber(text)){
                        error = Controller.getInstance().getLocalization().getLanguage("accountsettings_invalid_phone_number");
                    }
                }
                break;
            }
            case EMAIL: {
                if (StringUtil.isNullOrEmpty(text)) {
                    error = Controller.getInstance().getLocalization().getLanguage("accountsettings_empty_email_address");
                    // Leaving here skips the format check, so an empty email reports the "empty"
                    // message rather than the "invalid" one.
                    break;
                }
                ProfileHelper helper = new ProfileHelper(Controller.getInstance());
                if(! helper.isValidEmail(text)){
                    error = Controller.getInstance().getLocalization().getLanguage("accountsettings_invalid_email_address");
                }
                break;
            }
            default:
                break;
        }

        return error;
    }

    /**
     * Combines a localized label, the value currently stored in configuration and a state for the
     * five handled properties, and returns null for any other. The USERID value comes from
     * getAppropriateValueForUsername.
     */
    public ProfileProperty getProfileProperty(ProfileProperty.Property property) {
        String hints = "";
        String value = "";

        switch(property){
            case PHONENUMBER: {
                hints = Controller.getInstance().getLocalization().getLanguage("account_lbl_phone");
                value = Controller.getInstance().getConfiguration().getPhoneNumber();
                break;
            }
            case EMAIL: {
                hints = Controller.getInstance().getLocalization().getLanguage("account_lbl_email");
                value = Controller.getInstance().getConfiguration().getEmail();
                break;
            }
            case LASTNAME: {
                hints = Controller.getInstance().getLocalization().getLanguage("account_lbl_lastname");
                value = Controller.getInstance().getConfiguration().getLastName();
                break;
            }
            case FIRSTNAME: {
                hints = Controller.getInstance().getLocalization().getLanguage("account_lbl_firstname");
                value = Controller.getInstance().getConfiguration().getFirstName();
                break;
            }
            case USERID: {
                hints = Controller.getInstance().getLocalization().getLanguage("account_lbl_username");
                value = getAppropriateValueForUsername();
                break;
            }
            default: {
                //skip undefined properties
                return null;
            }
        }
        // reset state if it is marked as UNEDITABLE, else return the default property state
        ProfileProperty.State toReturnState;
        // Reads the system-information JSON again instead of using the cached state map, so the
        // state follows the current stored JSON.
        if (getUneditableProperties().contains(property)) {
            toReturnState = ProfileProperty.State.UNEDITABLE;
        } else {
            toReturnState = property.getDefaultState();
        }
        return new ProfileProperty(property, hints, value, toReturnState);
    }

    /**
     * When login fields exist, the stored value of the first one is shown in place of USERID.
     * Otherwise the profile's own USERID value is used.
     */
    private String getAppropriateValueForUsername() {
        List<? extends ProfileProperty.Property> uneditableProperties = getUneditableProperties();
        if (uneditableProperties.isEmpty()) {
            return Controller.getInstance().getConfiguration().getProfileModel().getPropertyValue(ProfileProperty.Property.USERID);
        } else {
            return Controller.getInstance().getConfiguration().getProfileModel().getPropertyValue(uneditableProperties.get(0));
        }
    }

    /**
     * Get non-editable fields based on the system information for that specific user
     * @return a collection of {@link ProfileProperty.Property}
     */
    protected List<? extends ProfileProperty.Property> getUneditableProperties() {
        List<ProfileProperty.Property> uneditableMap = new ArrayList<ProfileProperty.Property>();
        String systemInformationJson = Controller.getInstance().getConfiguration().getSystemInformationJson();
        if (systemInformationJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(systemInformationJson);
                SystemInformationModel systemInformationModel = SystemInformationModel.fromJSON(jsonObject);
                Collection<String> fields = systemInformationModel.getLoginFields();
                for(String field : fields){
                    ProfileProperty.Property property = JSONUtil.getProfilePropertyFromString(field);
                    uneditableMap.add(property);
                }
            } catch (JSONException e) {
                // A parse failure returns whatever was collected before it, which may be an empty
                // list.
                return uneditableMap;
            }
        }
        return uneditableMap;
    }

    /**
     * Delegates with no override, so the first server error's own message is shown.
     */
    public void onProfileUpdateError(List<SapiResultError> errors) {
        onProfileUpdateError(errors, null);
    }

    /**
     * Does nothing for an empty list. Otherwise it shows the first error's message, or the
     * override when that is non-empty. If any error carries code PRO-1142 or PRO-1134, it starts a
     * server-caps refresh, clears the cached state map and has the view reload its fields.
     */
    public void onProfileUpdateError(List<SapiResultError> errors, String errorMessageForEditProfile) {
        if(!errors.isEmpty()) {
            String message = errors.get(0).getMessage();
            if(!StringUtil.isNullOrEmpty(errorMessageForEditProfile)){
                message = errorMessageForEditProfile;
            }
            Controller.getInstance().getDisplayManager().showMessage(personalInfoView.getScreen(), message);
            Collection<String> codes = new Vector<String>();
            for (SapiResultError error : errors) {
                codes.add(error.getCode());
            }
            if (codes.contains("PRO-1142") ||
                    codes.contains("PRO-1134")) {
                reloadLoginFieldsFromServer();
                // Cleared before reloadFields, so the view's rebuild leads to a fresh
                // getPropertiesStateMap call instead of the stale map.
                propertiesStateMap = null;
                personalInfoView.reloadFields();
            }
        }
    }

    private void reloadLoginFieldsFromServer() {
        // Starts a new server-caps check through a newly built handler.
        getServerCapsHandler().startServerCapsCheck(false, false);
    }

    /**
     * Builds a new handler on every call, with a SubscriptionHandler over the current
     * configuration. Because it is protected, a subclass can supply a different handler.
     */
    protected ServerCapsHandler getServerCapsHandler() {
        SubscriptionHandler subscriptionHandler = new SubscriptionHandler(Controller.getInstance().getConfiguration());
        return new ServerCapsHandler(Controller.getInstance(), subscriptionHandler);
    }
}
