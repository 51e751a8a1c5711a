package com.gallavio.android.activities.view;

import android.support.v7.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Debounces typing. Only the last text, unchanged for 800 ms, is passed to the wrapped listener.
 */
public class DelayedOnQueryTextListener implements SearchView.OnQueryTextListener {
    private SearchView.OnQueryTextListener wrapped;

    private static final long DELAY = 800;  // delay in milliseconds
    private Timer timer = new Timer();

    public DelayedOnQueryTextListener(SearchView.OnQueryTextListener wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // not interested - prefer to handle the event as a queryText change
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Clearing out the previous timer, restarting a new timer
        final Timer next = new Timer();
        TimerTask filter = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread.
                wrapped.onQueryTextChange(newText);
                // The timer is cancelled after firing so its thread ends.
                next.cancel();
            }
        };

        // Cancelling drops any pending text. A new Timer is needed because a cancelled Timer
        // rejects new tasks.
        timer.cancel();
        timer = next;
        timer.schedule(filter, DELAY);
        return true;
    }
}
