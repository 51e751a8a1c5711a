package com.gallavio.client.watchfolders;

/**
 * A media store bucket (a folder of pictures or videos) that can be watched for new items.
 */
public class WatchFolderBucket {

    private final Integer id;
    private final String name;

    public WatchFolderBucket(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The media store bucket id. */
    public Integer getId() {
        return id;
    }

    /** The bucket display name. */
    public String getName() {
        return name;
    }

    /**
     * Buckets with the same id and name are the same bucket, so one found under several uris is
     * listed once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WatchFolderBucket)) {
            return false;
        }
        WatchFolderBucket other = (WatchFolderBucket) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
