package com.gallavio.client.collection;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * {@link Tuple} based implementation of {@link MetadataId}.
 * 
 */
public class TupleMetadataId implements MetadataId {

    private final Tuple tuple;
    private final RefreshablePlugin refreshablePlugin;

    /**
     * 
     * @param tuple the item's {@link Tuple}
     * @param refreshablePlugin the {@link RefreshablePlugin} tag used to create
     *        globalId. The item must belongs to the {@link RefreshablePlugin}'s
     *        source.
     */
    public TupleMetadataId(Tuple tuple, RefreshablePlugin refreshablePlugin) {
        this.tuple = tuple;
        this.refreshablePlugin = refreshablePlugin;
    }

    public long getCollectionId() {
        // The tuple key must be a Long, otherwise this throws ClassCastException.
        return ((Long)tuple.getKey()).longValue();
    }

    public String getGlobalId() {
        // The key is concatenated with the plugin tag: key 42 with tag "pic" gives "42pic".
        return tuple.getKey() + refreshablePlugin.getTag();
    }

    public long getSapiId() {
        // -1 means no sapi id, for a null or empty guid. A non-numeric guid throws
        // NumberFormatException.
        long sapiId = -1;
        final String stringFieldOrNullIfUndefined = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
        if (StringUtil.isNotNullNorEmpty(stringFieldOrNullIfUndefined)) {
            sapiId = Long.valueOf(stringFieldOrNullIfUndefined).longValue();
        }
        return sapiId;
    }

}
