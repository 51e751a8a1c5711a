/*
 * Maps an origin name to a new OriginMetadata bound to a given source plugin. A static table,
 * filled once when the class loads, pairs each of four lowercase keys with a small generator
 * object. createOriginMetadata looks the key up and asks that generator for a fresh instance. A
 * name that is not in the table yields null rather than an error.
 */
package com.gallavio.client.source.origin;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.client.source.origin.gmail.GmailMetadata;
import com.gallavio.client.source.origin.instagram.InstagramMetadata;

import java.util.HashMap;

public class OriginMetadataFactory {

    /**
     * Shared by all callers and written only in the static block below, so supporting another
     * origin means adding a put there with an exact, case-sensitive key.
     */
    private static HashMap<String, OriginMetadataGenerator> generators = new HashMap<>();

    static{
        generators.put("facebook", new FacebookOriginMetadataGenerator());
        generators.put("dropbox", new DropboxOriginMetadataGenerator());
        generators.put("gmail", new GmailOriginMetadataGenerator());
        generators.put("instagram", new InstagramOriginMetadataGenerator());
    }

    /**
     * Each call builds a new instance, so two calls with "dropbox" return two separate objects. An
     * unknown key, including null or "Dropbox", returns null.
     */
    public static OriginMetadata createOriginMetadata(String origin, SourcePlugin sourcePlugin) {
        OriginMetadata originMetadata = null;
        if(generators.containsKey(origin)){
            originMetadata = generators.get(origin).createOriginMetadata(sourcePlugin);
        }
        return originMetadata;
    }

    private interface OriginMetadataGenerator {
        OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin);
    }

    private static class FacebookOriginMetadataGenerator implements OriginMetadataGenerator{
        @Override
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin) {
            return new FacebookMetadata(sourcePlugin);
        }
    }

    private static class DropboxOriginMetadataGenerator implements OriginMetadataGenerator {
        @Override
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin) {
            return new DropboxMetadata(sourcePlugin);
        }
    }

    private static class GmailOriginMetadataGenerator implements OriginMetadataGenerator {
        @Override
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin) {
            return new GmailMetadata(sourcePlugin);
        }
    }

    private static class InstagramOriginMetadataGenerator implements OriginMetadataGenerator {
        @Override
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin) {
            return new InstagramMetadata(sourcePlugin);
        }
    }

}
