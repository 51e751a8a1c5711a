package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.client.controller.Controller;

/*
This class include an option for an activity to use states. Each activity will have to define it's states
 */
public abstract class BasicFragmentStateBasedActivity extends BasicFragmentActivity {

    protected String state;

    public BasicFragmentStateBasedActivity() {
    }

    /**
     * A real state change ends the monitor session for the old state and starts one for the new
     * state. The same state does nothing. newState must be non-null.
     */
    public void reportSwitchState(String newState) {
        if (!newState.equals(state)) {
            onPause();
            state = newState;
            onResume();
        }
    }

    /**
     * Sets the starting state without the pause and resume reporting.
     */
    public void initializeState(String state) {
        this.state = state;
    }

    @Override
    protected abstract void reportSessionToMonitor(Activity activity);

    @Override
    public abstract Controller.ScreenID getScreenId();
}
