/*
 * Hosts a FamilyInviteFragment and acts as its create callback, closing itself when a family is
 * created. The fragment is looked up by tag, so an instance the fragment manager restored is
 * reused instead of duplicated. The activity re-registers itself as the fragment's listener on
 * create and on every resume. Up navigation is mapped to back, and permission results are
 * forwarded to the fragment.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class AndroidFamilyInviteScreen extends BasicFragmentActivity implements FamilyInviteFragment.CreateCallback{

	private static final String TAG_LOG = AndroidFamilyInviteScreen.class.getSimpleName();
    private static final String INVITE_FRAGMENT_TAG = FamilyInviteFragment.class.getName();
    /**
     * Result code sent back only to a caller that started this activity for a result.
     */
    public static final int RESULT_CREATE_FAMILY_SUCCESS = 1;

    FamilyInviteFragment inviteFragment;

	@Override
	public Object getUiScreen() {
		return this;
	}

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID;
    }

    private void setActivityAsListener() {
        inviteFragment.setCallbackListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "AndroidFamilyInviteScreen is created.");
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager may already hold the fragment under this tag; a
        // new one is added only when none is found.
        inviteFragment = (FamilyInviteFragment) fm.findFragmentByTag(INVITE_FRAGMENT_TAG);
        if (inviteFragment == null) {
            inviteFragment = new FamilyInviteFragment();
            fm.beginTransaction().replace(android.R.id.content, inviteFragment, INVITE_FRAGMENT_TAG).commit();
        }

        // Runs for both new and reused fragments, so callbacks reach the current activity
        // instance.
        setActivityAsListener();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityAsListener();
    }

    @Override
	public void onCreateSuccess() {
        // getCallingActivity is null unless the activity was started for a result, so a plain
        // start just finishes without setting a result code.
        if (getCallingActivity() != null) {
            setResult(RESULT_CREATE_FAMILY_SUCCESS);
        }
        finish();
	}

    @Override
    public void onCreateFailure(String errorMsg) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returningValueSet;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                returningValueSet = true;
                break;
            default:
                returningValueSet = super.onOptionsItemSelected(item);
        }

        return returningValueSet;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        inviteFragment.onRequestPermissionsResult(requestCode, grantResults);
    }
}
