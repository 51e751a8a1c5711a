package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * The result of sending family invitations: code 0 on success, 1 on failure with the error text
 * and the addresses that were not invited.
 */
public class FamilyInvitesMessage extends BusMessage {

    private final int code;
    private final String description;
    private String[] addresses;

    public FamilyInvitesMessage(int code) {
        this(code, null);
    }

    public FamilyInvitesMessage(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }
}
