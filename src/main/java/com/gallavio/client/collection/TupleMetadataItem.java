/*
 * Exposes one database row as a MetadataItem by looking up each column by name on every call.
 * Subclasses reuse the protected tuple for their type-specific columns.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class TupleMetadataItem implements MetadataItem {

    protected final Tuple tuple;

    public TupleMetadataItem(Tuple tuple) {
        this.tuple = tuple;
    }

    /**
     * Returns the underlying {@link Tuple} for this {@link TupleMetadataItem}.
     * 
     * @return the underlying {@link Tuple} for this {@link TupleMetadataItem}
     */
    @Deprecated
    public Tuple getTuple() {
        return tuple;
    }

    /**
     * Name and owner read as null when undefined, unlike origin, remote URL and media type, which
     * use getStringField.
     */
    public String getName() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
    }

    public int getSize() {
        final int colIndexOrNull = tuple.getColIndexOrThrow("size");
        // An undefined size reads as 0. The stored long is narrowed with intValue, so sizes above
        // Integer.MAX_VALUE wrap: for example, 3,000,000,000 becomes -1,294,967,296.
        return !tuple.isUndefined(colIndexOrNull) ? tuple.getLongField(colIndexOrNull).intValue() : 0;
    }

    public long getLastModificationDate() {
        return tuple.getLongField(tuple.getColIndexOrThrow("modification_date"));
    }

    public long getCreationDate() {
        return tuple.getLongField(tuple.getColIndexOrThrow("creation_date"));
    }

    public String getOrigin() {
        return tuple.getStringField(tuple.getColIndexOrThrow("origin"));
    }

    public String getRemoteUrl() {
        return tuple.getStringField(tuple.getColIndexOrThrow("item_remote_url"));
    }

    public String getMediaType() {
        return tuple.getStringField(tuple.getColIndexOrThrow("media_type"));
    }

    public String getOwner() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("owner"));
    }

}
