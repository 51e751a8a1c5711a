/*
 * Builds, for one source plugin, the set of origin metadata objects it supports and answers
 * lookups on them. The constructor asks OriginMetadataFactory for each listed origin name, keeps
 * only the ones the factory knows, and registers a deletion proxy for each on the plugin's
 * metadata table. The getters only read the resulting map.
 */
package com.gallavio.client.source.origin;

import com.gallavio.client.source.SourcePlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class OriginMetadataHandler implements OriginMetadataProvider {

    private final SourcePlugin sourcePlugin;

    private final Map<String, OriginMetadata> originMetadatas;

    public OriginMetadataHandler(SourcePlugin sourcePlugin, Vector<String> supportedOrigins) {

        originMetadatas = new HashMap<>();
        this.sourcePlugin = sourcePlugin;

        // A repeated name creates a second instance that replaces the first in the map, while the
        // proxies for both stay registered.
        for (String oms: supportedOrigins){
            OriginMetadata originMetadata = OriginMetadataFactory.createOriginMetadata(oms, sourcePlugin);
            if(originMetadata != null) {
                originMetadatas.put(oms, originMetadata);
                registerMetadataDeletionProxy(originMetadata);
            }
        }
    }

    private void registerMetadataDeletionProxy(OriginMetadata originMetadata) {
        OriginMetadataDeletionProxy deletionProxy = new OriginMetadataDeletionProxy(originMetadata);
        // With no metadata table the origin is still kept, only without a deletion proxy.
        if(sourcePlugin.getMetadataTable() != null) {
            sourcePlugin.getMetadataTable().registerObserver(deletionProxy);
        }
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        // Returns a fresh copy in HashMap order, not in the order of the constructor's list.
        return new Vector<>(originMetadatas.keySet());
    }

    @Override
    public OriginMetadata getMetadataOrigin(String origin) {
        return originMetadatas.get(origin);
    }

    @Override
    public OriginMetadata getMetadataOriginForItem(Long itemId) {
        // Returns the first origin whose own table holds a row for this item id, or null if none
        // does. HashMap order is unspecified, so when several origins match, which one wins is not
        // fixed.
        OriginMetadata originMetadata = null;
        Iterator<OriginMetadata> iterator = originMetadatas.values().iterator();
        while(iterator.hasNext()){
            OriginMetadata metadata = iterator.next();
            if(metadata.getItemWithMetadataId(itemId) != null) {
                originMetadata = metadata;
                break;
            }
        }
        return originMetadata;
    }

}
