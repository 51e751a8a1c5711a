package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite {@link com.gallavio.android.controller.NotificationBarController}, accepting as many embedded
 * {@link NotificationBarController}s as required. It works by passing received input received by's its
 * {@link #receiveMessage(BusMessage)} to all embedded {@link com.gallavio.android.controller.NotificationBarController}s.
 *
 */
public class BarController extends NotificationBarController {

    /**
     * Bars are notified in insertion order. A bar added twice gets every call twice.
     */
    private List<NotificationBarController> bars = new ArrayList<NotificationBarController>();

    public BarController(Context context) {
        super(context);
    }

    public void addBarController(NotificationBarController barController) {
        this.bars.add(barController);
    }

    @Override
    public void refresh() {
        // Has no drawing of its own and only forwards the call to each embedded bar.
        for (NotificationBarController barController: bars) {
            barController.refresh();
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        for (NotificationBarController barController: bars) {
            barController.receiveMessage(message);
        }
    }
}
