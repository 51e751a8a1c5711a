/*
 * Immutable bus message carrying a label id and the action performed on that label.
 */
package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

public class LabelsBusMessage extends BusMessage {

    private static final String TAG_LOG = LabelsBusMessage.class.getSimpleName();

    private final long labelId;
    private final BusMessage.Action action;

    public LabelsBusMessage(long labelId, Action action) {
        this.labelId = labelId;
        this.action = action;
    }

    public BusMessage.Action getAction() {
        return action;
    }

    public long getLabelId() {
        return labelId;
    }

}
