/*
 * Hosts the family members fragment in the activity's content area and finishes the activity when
 * that fragment asks to be dismissed. The action bar's up button acts like back.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class AndroidShowMembersScreen extends BasicFragmentActivity {

	private static final String TAG_LOG = AndroidShowMembersScreen.class.getSimpleName();
	private static final String SHOW_MEMBERS_TAG = FamilyMembersFragment.class.getName();

	FamilyMembersFragment membersFragment;
	
	@Override
	public Object getUiScreen() {
		return this;
	}

	@Override
	public Controller.ScreenID getScreenId() {
		return Controller.ScreenID.SHOW_FAMILY_MEMBERS_SCREEN_ID;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "AndroidShowMembersScreen is created.");
		}
		
        FragmentManager fm = getSupportFragmentManager();

        // Looking the fragment up by tag first reuses the one the FragmentManager restores after
        // recreation, such as a rotation, instead of adding a second copy.
        membersFragment = (FamilyMembersFragment) fm.findFragmentByTag(SHOW_MEMBERS_TAG);
        if (membersFragment == null) {
        	membersFragment = new FamilyMembersFragment();
            fm.beginTransaction()
            	.add(android.R.id.content, membersFragment, SHOW_MEMBERS_TAG)
            	.commit();
        }
        
        // The callback is set on every create, even for a reused fragment, so that it finishes
        // this activity instance.
        membersFragment.setMembersFragmentManager(new FamilyMembersFragment.MembersFragmentManager() {
			@Override
			public void dismissFamilyMembersFragment() {
				finish();
			}
        });
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // The up arrow runs the same path as the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
