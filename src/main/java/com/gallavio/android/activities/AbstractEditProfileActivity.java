/*
 * Base edit-profile activity that shows a profile picture fragment and a personal info fragment in
 * one layout, takes its title from the subclass, and maps the action bar home button to back
 * navigation.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.gallavio.android.fragments.BasicPersonalInfoFragment;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.androidsync.R;

public abstract class AbstractEditProfileActivity extends BasicFragmentActivity {

    private Fragment profilePictureFragment;

    protected BasicPersonalInfoFragment basicPersonalInfoFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actintroduceyourself);
        // Fragments are added only on a fresh start, because after a restore the fragment manager
        // re-adds them and adding them again would duplicate them; in that case these two fields
        // are left null.
        if (savedInstanceState == null) {
            basicPersonalInfoFragment = new BasicPersonalInfoFragment();
            profilePictureFragment = new ChooseProfilePictureFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_profile_picture,profilePictureFragment)
                    .commit();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_profile_info,basicPersonalInfoFragment)
                    .commit();
        }
        // This subclass hook is called from onCreate, so it must not rely on state the subclass
        // sets after super.onCreate returns.
        setTitle(getTitleString());

        if (getSupportActionBar() != null) {
            // Display home as up in the ActionBar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract String getTitleString();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // Home goes back like the back key, and returning true marks the item as handled.
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

}
