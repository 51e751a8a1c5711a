/*
 * Activity that hosts a LabelMembersFragment in the content area, passing its own intent extras to
 * the fragment as arguments. It reports itself as the label members screen, and its toolbar home
 * button acts as back. The fragment is looked up by tag first, so after recreation the instance
 * restored by the fragment manager is reused instead of a second one being added.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.gallavio.android.fragments.LabelMembersFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

public class AndroidLabelMembersScreen extends BasicFragmentActivity implements Screen {

    private LabelMembersFragment membersFragment;

    private static final String LABEL_SHOW_MEMBERS_TAG =
            LabelMembersFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // A fragment found under this tag was restored from a previous instance of the activity
        // and already has its arguments.
        membersFragment = (LabelMembersFragment) fm.findFragmentByTag(LABEL_SHOW_MEMBERS_TAG);

        if (membersFragment == null) {
            membersFragment = new LabelMembersFragment();
            // The fragment receives the same extras the screen was opened with, such as
            // EXTRA_LABEL_ID.
            membersFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction()
                    .add(
                            android.R.id.content,
                            membersFragment,
                            LABEL_SHOW_MEMBERS_TAG)
                    .commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves as back, returning to the screen that opened this one.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
