/*
 * Personal-info form that swaps the base class's default controller for an
 * EditPersonalInfoController in its constructor, before any view is built. It adds an options menu
 * whose confirm item hides the soft keyboard, then asks the controller to check fields and save,
 * passing a callback that sends an account-edit monitor event. hasUnsavedChanges simply delegates
 * to the controller.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.monitor.MonitorReporterUtils;

public class CompletePersonalInfoFragment extends BasicPersonalInfoFragment {

    public CompletePersonalInfoFragment() {
        // The field initializer has already run by this point, so this assignment replaces the
        // default controller before onCreateView or appendFields use it.
        editPersonalInfoController = new EditPersonalInfoController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Enables this fragment's menu items, among them the confirm item handled below.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menuid_edit_profile_confirm:
                // Close the keyboard before starting validation and saving
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The focused view's window token identifies which window's keyboard to hide;
                    // if nothing has focus, this step is skipped.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The runnable is handed to the controller; whenever the controller runs it, an
                // EDIT_ACCOUNT_INFO event is sent.
                getController().checkFieldsAndSaveIfValid(new Runnable() {
                    @Override
                    public void run() {
                        Controller.getInstance().getMonitor().sendEvent(MonitorReporterUtils.Event.EDIT_ACCOUNT_INFO.toString());
                    }
                });
                result = true;
                break;
        }
        // Returning false for any other item leaves it to the default menu handling.
        return result;
    }

    public boolean hasUnsavedChanges() {
        return getController().hasUnsavedChanges();
    }
}
