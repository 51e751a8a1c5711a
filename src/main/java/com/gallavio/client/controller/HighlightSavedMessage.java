package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when a highlight has been saved as an album; carries the album.
 */
public class HighlightSavedMessage extends BusMessage {

    private final Label output;

    public HighlightSavedMessage(Label output) {
        this.output = output;
    }

    public Label getOutput() {
        return output;
    }
}
