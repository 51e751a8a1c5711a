package com.gallavio.client.ui;

/**
 * What an item viewer shows: the best version of the item at hand (a local path, or a Box with a
 * platform resource), and possibly a way to fetch a neater one from the server.
 */
public class OpenItemRepresentation {

    /**
     * Fetches a neater version of the item (e.g. downloads its preview); slow, not to be run on
     * the UI thread.
     */
    public interface RemoteNeaterVersion {
        Object get();
    }

    private final Object suggestedVersion;
    private RemoteNeaterVersion remoteNeaterVersion;

    public OpenItemRepresentation(String path) {
        this.suggestedVersion = path;
    }

    public OpenItemRepresentation(Box box) {
        this.suggestedVersion = box;
    }

    public OpenItemRepresentation withRemoteNeaterVersion(RemoteNeaterVersion remoteNeaterVersion) {
        this.remoteNeaterVersion = remoteNeaterVersion;
        return this;
    }

    public RemoteNeaterVersion getRemoteNeaterVersion() {
        return remoteNeaterVersion;
    }

    /**
     * The version to show now (may be null when none is at hand).
     */
    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    /**
     * True when the shown resource need not be replaced: this representation offers nothing, or
     * the same thing.
     */
    public boolean isTheSameOrBetterThan(Object shownResource) {
        return suggestedVersion == null || suggestedVersion.equals(shownResource);
    }

    @Override
    public String toString() {
        return "OpenItemRepresentation[" + suggestedVersion + (remoteNeaterVersion != null ? ", remote" : "") + "]";
    }
}
