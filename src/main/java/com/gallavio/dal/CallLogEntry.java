package com.gallavio.dal;

/**
 * One call of the call log, with the columns of android.provider.CallLog.Calls of the same
 * names; a snapshot backup stores them as they are.
 */
public class CallLogEntry {

    /** The phone number of the other party. */
    public String number;
    /** Date of the call, in milliseconds. */
    public long date;
    /** Duration of the call, in seconds. */
    public long duration;
    /** Call type (incoming, outgoing, missed, ...). */
    public int type;
    /** 1 when the call has not been acknowledged yet, 0 otherwise. */
    public int newEntry;
}
