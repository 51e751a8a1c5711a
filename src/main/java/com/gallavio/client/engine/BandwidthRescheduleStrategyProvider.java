package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

/**
 * Reschedule strategy for the bandwidth saver.
 */
public class BandwidthRescheduleStrategyProvider extends DefaultRescheduleStrategyProvider {

    private static final String TAG_LOG = BandwidthRescheduleStrategyProvider.class.getSimpleName();

    /**
     * Returns true if the task can be executed, false otherwise.
     *
     * @param itemSize the item size
     * @param networkTransferPolicy the network transfer policy
     * @return true if the task can be executed, false otherwise
     */
    @Override
    public boolean isTaskGoingToExecute(final long itemSize, final BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {

        final BandwidthSaverController bwsController = Controller.getInstance().getBandwidthSaverController();
        // Checked against the bandwidth saver controller's current state on every call, and the
        // result is not cached.
        final boolean ret = bwsController.isBandwidthCompliant(networkTransferPolicy, itemSize);
        // The level is checked first so the trace string is built only when trace logging is
        // enabled.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "task " + toString() + " has networkTransferPolicy " + networkTransferPolicy.toString() + ": going to execute= " + ret);
        }
        return ret;
    }
}
