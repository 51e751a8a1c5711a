package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message sent whenever the label membership table changes (items added to or removed from
 * labels).
 */
public class LabelMembershipBusMessage extends BusMessage {
}
