package com.gallavio.client.services;

/**
 * An album of an external service that items can be sent to.
 */
public class Album {

    private final String id;
    private final String name;
    private final String privacy;

    public Album(String id, String name, String privacy) {
        this.id = id;
        this.name = name;
        this.privacy = privacy;
    }

    /** The album id on the service. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The album privacy type, or null when the service has none. */
    public String getPrivacy() {
        return privacy;
    }

    /**
     * Two albums are equal when their ids are equal, so a fresh copy of an album finds the one
     * shown in a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Album)) {
            return false;
        }
        String otherId = ((Album) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /** The name, as list adapters show it. */
    @Override
    public String toString() {
        return name;
    }
}
