/*
 * Hosts the expand-phone screen by putting an ExpandPhoneFragment in its container and routing
 * clicks on the alert checkbox and the "Learn more" label to that fragment's controller. On a
 * fresh start it adds a new fragment. After recreation it looks up the fragment the fragment
 * manager restored, so expandPhoneFragment is set in both cases. It also names itself to the
 * screen framework through Screen and treats the action bar home button as back.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

public class ExpandPhoneActivity extends BasicFragmentActivity implements Screen {
    
    private static final String TAG_LOG = ExpandPhoneActivity.class.getSimpleName();
    
    protected ExpandPhoneFragment expandPhoneFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the fragment transaction, because it provides the
        // R.id.expandphone_container view that the fragment is added to.
        setContentView(R.layout.act_expand_phone);
        
        // Initialize all necessary controllers, etc 
        AppInitializer.getInstance(getApplicationContext());
        
        // Add the fragment only on a fresh start
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the earlier fragment by itself, so
            // adding one here too would put a second copy in the same container.
            expandPhoneFragment = new ExpandPhoneFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.expandphone_container, expandPhoneFragment)
                    .commit();
        } else {
            // Picks up the restored instance so that handleViewClicked still has a fragment to
            // delegate to.
            expandPhoneFragment = (ExpandPhoneFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.expandphone_container);
        }
        
        // There may be no action bar, depending on the activity's theme, hence the null check.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here and reports true; every other item is left to the superclass.
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // the app icon in the action bar is clicked; go back
                onBackPressed();
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }
    
    /* 
     * (non-Javadoc)
     * @see com.gallavio.client.ui.Screen#getUiScreen()
     */
    @Override
    public Object getUiScreen() {
        // The activity itself is the UI object handed to the screen framework.
        return this;
    }
    
    /* 
     * (non-Javadoc)
     * @see com.gallavio.client.ui.Screen#getScreenId()
     */
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EXPAND_PHONE_SCREEN_ID;
    }
    
    /**
     * Dispatches by view id: the checkbox passes its checked state, the "Learn more" label
     * triggers the controller, and any other id is ignored.
     */
    public void handleViewClicked(View v) {
        // Handle on click checkbox
        switch (v.getId()) {
            case R.id.expandphone_alert_checkbox:
                // The cast relies on the view with this id being a CheckBox; a CheckBox has
                // already toggled by the time its click is delivered, so isChecked gives the new
                // state.
                CheckBox c = (CheckBox) v;
                expandPhoneFragment.getExpandPhoneController().onCheckboxClicked(c.isChecked());
                break;
        }
        // Handle on click on "Learn more"
        switch (v.getId()) {
            case R.id.expandphone_learn_more_label:
                expandPhoneFragment.getExpandPhoneController().onLearnMoreClicked();
                break;
        }
    }
    
}
