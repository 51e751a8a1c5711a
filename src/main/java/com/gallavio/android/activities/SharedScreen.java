package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gallavio.android.fragments.SharedFragment;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class SharedScreen extends BasicFragmentActivity {

    private static final String TAG_LOG = SharedScreen.class.getSimpleName();

    /** tag of SharedFragment for the FragmentManager to find it */
    private static final String SHARED_FRAGMENT_TAG = SharedFragment.class.getName();

    private SharedFragment sharedView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug(TAG_LOG, () -> "Created SharedScreen");

        setContentView(R.layout.act_shared);

        // get toolbar
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        // The toolbar is optional in the layout; without it no support action bar is installed
        // from it.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // get stored or build SharedFragment
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag. A
        // new one is created only when none is found, so no duplicate is stacked in the container.
        sharedView = (SharedFragment) fm.findFragmentByTag(SHARED_FRAGMENT_TAG);
        if (sharedView == null) {
            sharedView = SharedFragment.getNewInstance();
            fm.beginTransaction()
                    .replace(R.id.shared_fragment_container, sharedView, SHARED_FRAGMENT_TAG)
                    .commit();
        }

        // handle back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        this.setTitle(R.string.title_shared_screen);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_SCREEN_ID;
    }

    /**
     * Actions for clickable elements in the screen.
     * @param item clicked menu item
     * @return we have handled it or no.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            // "Go Back" button was pressed: Handle our own navigation stack.
            case android.R.id.home:
                // Up navigation behaves like Back instead of starting a parent activity.
                onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
