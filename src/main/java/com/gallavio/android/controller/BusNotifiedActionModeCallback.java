package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * An action mode callback that tells the bus when its action mode starts and ends, with an
 * ActionModeMessage. Subclasses call super in onCreateActionMode and onDestroyActionMode.
 */
public abstract class BusNotifiedActionModeCallback implements ActionMode.Callback {

    /**
     * Sent when an action mode starts (started true) or ends.
     */
    public static class ActionModeMessage extends BusMessage {
        private final boolean started;

        public ActionModeMessage(boolean started) {
            this.started = started;
        }

        public boolean isStarted() {
            return started;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        BusService.sendMessage(new ActionModeMessage(true));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        BusService.sendMessage(new ActionModeMessage(false));
    }
}
