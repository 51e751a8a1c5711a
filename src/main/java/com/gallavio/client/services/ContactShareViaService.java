package com.gallavio.client.services;

/**
 * A recipient items are shared with through a service: a display name and the address (e-mail
 * address or phone number) the service sends to.
 */
public class ContactShareViaService {

    private final String name;
    private final String attribute;

    public ContactShareViaService(String name, String attribute) {
        this.name = name;
        this.attribute = attribute;
    }

    /** The name shown for the recipient. */
    public String getName() {
        return name;
    }

    /** The address the service sends to. */
    public String getAttribute() {
        return attribute;
    }

    /**
     * Recipients with the same address are the same recipient.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactShareViaService)) {
            return false;
        }
        String other = ((ContactShareViaService) o).attribute;
        return attribute == null ? other == null : attribute.equals(other);
    }

    @Override
    public int hashCode() {
        return attribute != null ? attribute.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
