/*
 * Collects a set of email addresses to invite into a family and then sends the invitation.
 * Addresses can be typed with contact autocomplete, confirmed with the add button, the keyboard's
 * Done action or a suggestion tap, or picked in the contacts app. Every path ends in
 * appendAddress, which validates the address, adds it to currentEmails and rebuilds the list
 * adapter; each row's remove button takes it out again. The invite menu item checks the network
 * and that the set is not empty. It then invites directly if a family exists, or first runs a Save
 * task and invites from its success callback. Contacts permission requests can defer work:
 * mIsPickFromAddressbookButtonClicked records that the picker must open once
 * onRequestPermissionsResult arrives.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.ContactPickerAdapter;
import com.gallavio.android.ContactUtil;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public class FamilyInviteFragment extends BasicFragment {
    private final String TAG_LOG = FamilyInviteFragment.class.getSimpleName();

    /**
     * Request code for the contact picker; onActivityResult handles only this code and only with
     * RESULT_OK.
     */
    private static final int ACTION_PICK_EMAIL_ADDRESS = 5;

    private ImageButton addButton;
    private ImageButton pickFromAddressbookButton;
    private ListView emailsListView;
    private AutoCompleteTextView inviteEditText;
    private CreateCallback callback;
    /**
     * A set, so adding the same address twice keeps one entry; the list shows addresses in the
     * set's iteration order, not the order they were added.
     */
    private HashSet<String> currentEmails;
    private ProgressDialog createFamilyDialog;
    /**
     * Maps an email to the display name shown in its row, filled lazily by
     * getDisplayNameFromEmailWithCache; the shown code only adds entries.
     */
    private HashMap<String, String> displayNamesCache;
    Localization localization;

    /**
     * True while a contacts permission request started by the address book button is pending, so
     * onRequestPermissionsResult opens the picker instead of just handling the keyboard.
     */
    private boolean mIsPickFromAddressbookButtonClicked;

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the list from currentEmails, which outlives view recreation because onCreate
        // retains the instance, so earlier addresses reappear in the new ListView.
        updateEmailsAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vF = inflater.inflate(R.layout.vwfamilyviewinvite, container, false);

        emailsListView = (ListView) vF.findViewById(R.id.familyinvite_emails_listview);
        addButton = (ImageButton) vF.findViewById(R.id.familyinvite_add_button);
        pickFromAddressbookButton =
                (ImageButton) vF.findViewById(R.id.familyinvite_pick_from_addressbook);
        inviteEditText = (AutoCompleteTextView) vF.findViewById(R.id.familyinviteedittext);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendCurrentAddress();
            }
        });

        pickFromAddressbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result is treated as "a permission request was launched": the picker is
                // then deferred until the permission result comes back, otherwise it opens at
                // once.
                boolean permissionRequested = Permissions.Request.from(getContainerActivity())
                        .requestContactsPermission();

                if(!permissionRequested){
                    openEmailAddressBookActivity();
                } else {
                    mIsPickFromAddressbookButtonClicked = true;
                }
            }
        });

        inviteEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appendCurrentAddress();
            }

        });

        inviteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so each focus change re-reads all contact
                // emails and may start a new permission request.
                updateInviteEditTextAdapter(getContainerActivity());
            }
        });


        inviteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnValue = false;
                // Only the Done action is consumed; any other action returns false so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    appendCurrentAddress();
                    returnValue = true;
                }
                return returnValue;
            }
        });

        // Kept for createReportInviteToMonitorBundle, which runs when the invite menu item is
        // chosen.
        localization = Controller.getInstance().getLocalization();

        return vF;
    }

    public void updateInviteEditTextAdapter(Context context) {
        ContactPickerAdapter adapter = null;
        // While a permission request is in flight the adapter stays null, which clears
        // suggestions; onRequestPermissionsResult calls this method again once access is granted.
        boolean permissionRequested = Permissions.Request.from(getContainerActivity()).requestContactsPermission();

        if(!permissionRequested){

            // Passing null to getEmailAddressList loads the full contact email list, and the
            // adapter filters it as the user types.
            adapter = new ContactPickerAdapter(context,
                    ContactUtil.getEmailAddressList(context, null));
        }
        inviteEditText.setAdapter(adapter);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        // requestCode and grantResults are not read; the outcome is taken from a fresh permission
        // check. Cases: granted without the pick flag refreshes suggestions and shows the
        // keyboard; denied with no rationale and no pick flag shows the keyboard; with the pick
        // flag the picker opens either way.
        if(Permissions.Check.from(getContext()).isContactsPermissionGranted()){
            if(!mIsPickFromAddressbookButtonClicked){
                //update adapter with new data and show keyboard
                updateInviteEditTextAdapter(getContext());
                showKeyboard();
            }
        } else {
            //if rationale is needed, then user ignore permission request
            //keyboard should be shown only when its hidden
            //user reject contacts permission, just show keyboard
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) && !mIsPickFromAddressbookButtonClicked) {
                showKeyboard();
            }
        }

        //handle user's click on pick contact from address book button
        if (mIsPickFromAddressbookButtonClicked) {
            openEmailAddressBookActivity();
        }

        // Cleared after every result so a later result from an autocomplete-triggered request is
        // not mistaken for a pick request.
        mIsPickFromAddressbookButtonClicked = false;
    }

    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager)getContainerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request, so the system may decline
        // to show it.
        imm.showSoftInput(inviteEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void openEmailAddressBookActivity(){
        // ACTION_PICK on the Email content URI lets the user choose one email row; the returned
        // data URI is resolved by ContactUtil.getSingleEmailAddress.
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);

        try{
            startActivityForResult(contactPickerIntent, ACTION_PICK_EMAIL_ADDRESS);
        } catch (ActivityNotFoundException anfe) {
            // Reached when no installed app handles the pick intent; the user gets a toast instead
            // of a crash.
            Log.debug(TAG_LOG, "Cannot open adderssbook activity.");
            Toast.makeText(getContainerActivity(), R.string.cannot_open_addressbook_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case (ACTION_PICK_EMAIL_ADDRESS):
                    Log.debug(TAG_LOG, data.toString());
                    // With RESULT_OK the returned Intent is dereferenced directly, both for
                    // logging and for its data URI.
                    String address = ContactUtil.getSingleEmailAddress(getContainerActivity(),
                            data.getData());
                    if (address != null) {
                        // Uses appendAddress, not appendAddressShowError, so a picked address that
                        // fails validation is dropped without a toast; only a null lookup result
                        // shows the retrieval error.
                        appendAddress(address);
                    } else {
                        Toast.makeText(getContainerActivity(),
                                R.string.family_invite_issue_retrieving_email_address,
                                Toast.LENGTH_SHORT).show();
                    }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables menu_invite, whose OK item triggers onMenuInviteSelected.
        setHasOptionsMenu(true);
        // Keeps currentEmails and displayNamesCache across configuration changes, while
        // onCreateView still rebuilds all views and listeners.
        setRetainInstance(true);

        displayNamesCache = new HashMap<String, String>();

        // Initialize the class that holds the emails to be sent with the invite.
        currentEmails = new HashSet<String>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so the invite item is reported as handled; other items defer to the
        // superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_invite_ok:
                onMenuInviteSelected();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void onMenuInviteSelected() {
        // Commits any text still in the field first, so an address typed but not yet added is part
        // of this invite. The monitor report is sent even when invite() stops at the network or
        // empty-list checks.
        appendCurrentAddress();
        invite();
        reportInviteToMonitor();
    }

    private void reportInviteToMonitor() {
        MonitorReporterUtils.reportEvent(
                MonitorReporterUtils.Event.FAMILYHUB.toString(), createReportInviteToMonitorBundle());
    }

    private HashMap<String, String> createReportInviteToMonitorBundle() {
        HashMap<String, String> inviteBundle = new HashMap<String, String>();
        // The bundle has a single ACTION entry whose value is the localized
        // monitor_tag_family_invite string.
        inviteBundle.put(MonitorReporterUtils.Extra.ACTION.toString(),
                localization.getLanguage("monitor_tag_family_invite"));
        return inviteBundle;
    }

    /**
     * Returns a string arrays with emails in {@link #currentEmails}.
     *
     * @return String array.
     */
    private String[] getCurrentEmailsArray() {
        // toArray fills this presized array in place, in the set's iteration order; an empty set
        // yields a zero-length array.
        String[] returnValue = new String[currentEmails.size()];
        currentEmails.toArray(returnValue);
        return returnValue;
    }

    /**
     * Updates the adapter.
     */
    private void updateEmailsAdapter() {
        // A new adapter is built on every change instead of notifying the old one, so the whole
        // list is rebound from the current set.
        EmailsListAdapter aaEmails = new EmailsListAdapter(getContainerActivity(),
                getCurrentEmailsArray());
        emailsListView.setAdapter(aaEmails);
    }

    /**
     * Remove an address from the list and updates the list view.
     *
     * @param emailAddress
     */
    private void removeAddress(String emailAddress) {
        currentEmails.remove(emailAddress);
        updateEmailsAdapter();
    }

    /**
     * Adds the current address in the text view zone.
     */
    private void appendCurrentAddress() {
        String currentAddress = inviteEditText.getText().toString();
        // Empty text is ignored silently. The field is cleared only when the address is accepted,
        // so invalid input stays visible for correction next to the error toast.
        if (!currentAddress.equals("")) {
            if (appendAddressShowError(currentAddress)) {
                inviteEditText.setText("");
            }
        }
    }

    /**
     * Add an address to the list.
     *
     * @param emailAddress
     * @return true if address is valid and appended, false if not valid.
     */
    private boolean appendAddress(String emailAddress) {
        boolean returnValue;
        // No trimming is done, so input with surrounding spaces fails the whole-string match and
        // is rejected.
        if (validateEmailAddress(emailAddress)) {
            // For a duplicate the set is unchanged, but the method still returns true and
            // refreshes the list, so the caller clears the field as if it had been added.
            currentEmails.add(emailAddress);
            updateEmailsAdapter();
            returnValue = true;
        } else { 
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Add an address to the list and show an error if it is invalid.
     *
     * @param emailAddress
     * @return true if address is valid and appended, false if not valid.
     */
    private boolean appendAddressShowError(String emailAddress) {
        boolean returnValue = appendAddress(emailAddress);
        if (!returnValue) {
            Toast.makeText(
                    getContainerActivity(), R.string.family_invite_email_address_not_valid,
                    Toast.LENGTH_SHORT).show();
        }
        return returnValue;
    }

    /**
     * Validate an email address.
     *
     * @param emailAddress
     * @return true if the address matches the email address pattern.
     */
    private boolean validateEmailAddress(String emailAddress) {
        // matches() requires the entire string to fit the pattern, not just a substring.
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    private boolean isNetworkConnected() {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        return networkStatus.isConnected();
    }

    private void invite() {
        // Hack to hide the soft input
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so the keyboard is hidden before any toast,
        // dialog or snackbar appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Invite has been requested.");
        }

        // The network check comes first, so offline with no recipients shows the connection toast,
        // not the empty-list toast.
        if (!isNetworkConnected()) {
            Toast.makeText(
                    getContainerActivity(),
                    R.string.no_connection_toast,
                    Toast.LENGTH_SHORT).show();
        } else {
            String[] recipients = getCurrentEmailsArray();
            if (recipients.length == 0) {
                Toast.makeText(getContainerActivity(), R.string.family_invite_no_addresses_selected,
                        Toast.LENGTH_SHORT).show();
            } else {
                // If the family already exists, just invite.
                if (FamilyHelper.getInstance().familyExists()) {
                    // The task is only started here, so success is reported to the callback right
                    // away, not after the invite completes.
                    fireInviteTask(recipients);
                    notifyCreateSuccess();
                } else {
                    // Create it first and then invite.
                    showFamilyCreationProgressDialog();
                    // The progress dialog stays up until the save callback hides it on either
                    // outcome.
                    executeSaveAndInvite(recipients);
                }
            }
        }
    }

    private synchronized void showFamilyCreationProgressDialog() {
        // Synchronized with the null check, so at most one dialog exists; hiding resets the field
        // so a retry can show a fresh one.
        if (createFamilyDialog == null) {
            String waitMsg =
                    Controller.getInstance().getLocalization().getLanguage("message_please_wait");
            createFamilyDialog = ProgressDialog.show(getContainerActivity(), null, waitMsg);
        }
    }

    private synchronized void hideFamilyCreationProgressDialog() {
        if (createFamilyDialog != null) {
            createFamilyDialog.dismiss();
            createFamilyDialog = null;
        }
    }

    /**
     * Executes a save call so the family can be created and then a invite so the recipients
     * associated to this device are invited to join the newly created family.
     *
     * @param recipients
     */
    private void executeSaveAndInvite(final String[] recipients) {
        // Both branches dismiss the dialog first. The success branch invites the recipients array
        // captured at call time, not whatever currentEmails holds when the save completes.
        AndroidFamilyAsyncTasks.FamilyOperationCallback saveCallback =
                new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                hideFamilyCreationProgressDialog();

                // Create has succeeded, invite now.
                fireInviteTask(recipients);
                notifyCreateSuccess();
            }

            @Override
            public void onFamilyOperationFailure(String reason) {
                hideFamilyCreationProgressDialog();

                notifyCreateFailure(reason);
            }
        };

        // Create the family operation.
        AndroidFamilyAsyncTasks.Save saveFamilyOp =
                new AndroidFamilyAsyncTasks.Save(getContainerActivity(), saveCallback) {
                    @Override
                    protected String getFamilyOpName() {
                        return "invitefamily";
                    }
                };
        saveFamilyOp.execute();
    }

    private void fireInviteTask(String[] recipients) {
        AndroidFamilyAsyncTasks.Invite invite =
                new AndroidFamilyAsyncTasks.Invite(getContainerActivity());
        // The recipients array is passed as the task's varargs parameters.
        invite.execute(recipients);
    }

    private void notifyCreateFailure(String reason) {
        String retryMsg = Controller.getInstance().getLocalization().getLanguage("retry_button");

        // Relies on the controller's display manager being an AndroidDisplayManager so it can show
        // a snackbar.
        AndroidDisplayManager androidDisplayManager = (AndroidDisplayManager)
                Controller.getInstance().getDisplayManager();

        androidDisplayManager.showSnackBar(getView(), reason, retryMsg, new Runnable() {
            @Override
            public void run() {
                // Execute the invite again.
                invite();
            }
        });
        // If there is a callback, use it to notify the failure.
        if (callback != null) {
            callback.onCreateFailure(reason);
        }
    }

    private void notifyCreateSuccess() {
        // If there is a callback, use it to notify the success.
        if (callback != null) {
            callback.onCreateSuccess();
        }
    }

    public void setCallbackListener(CreateCallback callback) {
        // May be null or replaced at any time; both notify methods skip the callback when none is
        // set.
        this.callback = callback;
    }

    private String getDisplayNameFromEmailWithCache(Context context, String email) {
        String displayName = displayNamesCache.get(email);
        if (displayName == null) {
            // On a miss the email itself is also passed as the third argument. If the lookup
            // returns null, the stored null reads as a miss again, so the lookup repeats on the
            // next bind.
            displayName = ContactUtil.getDisplayNameFromEmail(context, email, email);
            displayNamesCache.put(email, displayName);
        }
        return displayName;
    }

    /**
     * A callback interface that can be implemented by any containing class interested in
     * knowing about the result of the family create callback.
     */
    public interface CreateCallback {
        /**
         * Notifies the success of a create invite family operation.
         */
        void onCreateSuccess();

        /**
         * Notifies a failure in a create family opration.
         *
         * @param reason the failure reason.
         */
        void onCreateFailure(String reason);
    }

    /**
     * Binds each address to a row showing its contact display name and a remove button; it is
     * rebuilt whenever the set changes.
     */
    private class EmailsListAdapter extends ArrayAdapter<String> {
        public EmailsListAdapter(Context context, String[] elements) {
            super(context, R.layout.vwfamilyinvite_email_view, elements);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row when one is given and inflates a new one only when
            // convertView is null.
            if (v == null) {
                LayoutInflater inflater =
                        LayoutInflater.from(FamilyInviteFragment.this.getContainerActivity());
                v = inflater.inflate(R.layout.vwfamilyinvite_email_view, null);
            }

            final String s = this.getItem(position);
            // A null item leaves the row unbound and returns it as is.
            if (s != null) {
                TextView address = (TextView) v.findViewById(R.id.vwfamilyinvite_email_textview);
                ImageButton removeImage = (ImageButton) v.findViewById(R.id.vwfamilyinvite_email_remove);

                String displayName = getDisplayNameFromEmailWithCache(v.getContext(), s);
                address.setText(displayName);

                // Set on the remove an image listener.
                removeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // removeAddress rebuilds the adapter, so the row disappears from the list
                        // at once.
                        removeAddress(s);
                    }
                });
            }

            return v;
        }
    }
}
