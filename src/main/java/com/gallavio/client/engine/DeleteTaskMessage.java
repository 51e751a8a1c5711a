/*
 * Bus message reporting the result of a delete task: MESSAGE_SUCCESS or MESSAGE_FAILURE fixed at
 * construction, plus item ids and an error code filled in by setters.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import java.util.Vector;

public class DeleteTaskMessage extends BusMessage {

    public final static int MESSAGE_SUCCESS = 1;
    public final static int MESSAGE_FAILURE = 2;

    private int messageCode;
    /**
     * errorCode stays 0 until setErrorCode is called, and ids stays null until setIds is called.
     */
    private int errorCode;

    private Vector<Long> ids;

    public DeleteTaskMessage(int code) {
        messageCode = code;
    }

    public void setIds(Vector<Long> ids) {
        this.ids = ids;
    }

    public Vector<Long> getIds() {
        return ids;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
