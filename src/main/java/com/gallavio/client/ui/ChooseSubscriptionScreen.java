package com.gallavio.client.ui;

import com.gallavio.client.account.SubscriptionInfo;

import java.util.Vector;

/**
 * The screen choosing, buying or cancelling a plan.
 */
public interface ChooseSubscriptionScreen extends Screen {

    /**
     * Shows the plans offered (SubscriptionPlan elements) and the current subscription (null if
     * none).
     */
    void setSubscriptions(Vector available, SubscriptionInfo current);
}
