package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner that tells when its drop-down opens and closes, and lets a listener decide whether a
 * click opens it (e.g. to first load the entries).
 */
public class CustomSpinner extends AppCompatSpinner {

    /**
     * Told when the drop-down opens and when it closes again.
     */
    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    /**
     * Asked on each click whether the drop-down may open.
     */
    public interface OnCustomPerformClick {
        /**
         * @return true to open the drop-down now
         */
        boolean performCustomClick();
    }

    private OnSpinnerEventsListener spinnerEventsListener;
    private OnCustomPerformClick customPerformClickListener;
    private boolean callSuperPressClick = true;
    private boolean opened = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        spinnerEventsListener = listener;
    }

    public void setCustomPerformClickListener(OnCustomPerformClick listener) {
        customPerformClickListener = listener;
    }

    /**
     * Sets whether a click without a custom listener opens the drop-down.
     *
     * @return the value set
     */
    public boolean setCallSuperPressClick(boolean callSuper) {
        callSuperPressClick = callSuper;
        return callSuperPressClick;
    }

    @Override
    public boolean performClick() {
        boolean open = customPerformClickListener != null
                ? customPerformClickListener.performCustomClick() : callSuperPressClick;
        if (!open) {
            return true;
        }
        opened = true;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    /**
     * @return true while the drop-down is open
     */
    public boolean hasBeenOpened() {
        return opened;
    }

    /**
     * Tells that the drop-down has closed (e.g. the window got the focus back).
     */
    public void performClosedEvent() {
        opened = false;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerClosed();
        }
    }
}
