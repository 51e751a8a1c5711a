package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

/**
 * It represents a single file item stored in a tuple.
 */
public class FileTupleMetadataItem extends TupleMetadataItem implements FileMetadataItem {

    public FileTupleMetadataItem(Tuple tuple) {
        super(tuple);
    }
}
