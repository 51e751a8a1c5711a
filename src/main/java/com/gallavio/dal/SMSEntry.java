package com.gallavio.dal;

/**
 * One text message as read from or written to the SMS provider. The fields carry the columns of
 * android.provider.Telephony.Sms of the same names; a snapshot backup stores them as they are.
 */
public class SMSEntry {

    /** Row id in the SMS provider (not written back on restore). */
    public long id;
    /** Message box type (inbox, sent, ...). */
    public int type;
    /** Conversation thread id on the device the message was read from. */
    public String threadId;
    /** Address (phone number) of the other party. */
    public String address;
    /** Date received, in milliseconds. */
    public long date;
    /** Date sent, in milliseconds. */
    public long dateSent;
    public boolean read;
    public boolean seen;
    public int status;
    public String subject;
    public String body;
    public int protocol;
    public String serviceCenter;
}
