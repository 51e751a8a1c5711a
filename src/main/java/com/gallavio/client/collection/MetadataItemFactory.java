package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for {@link MetadataItem} implementations.
 * 
 */
public class MetadataItemFactory {

    /**
     * Keys must match the media type strings sent in JSON and stored in tuples. The map is filled
     * once in the static block and only read afterwards.
     */
    private static Map<String, TypedMetadataItemFactory> FACTORY_FROM_MEDIA_TYPE = new HashMap<String, TypedMetadataItemFactory>(4);

    static {
        FACTORY_FROM_MEDIA_TYPE.put("picture", new PictureMetadataItemFactory());
        FACTORY_FROM_MEDIA_TYPE.put("video", new VideoMetadataItemFactory());
        FACTORY_FROM_MEDIA_TYPE.put("audio", new AudioMetadataItemFactory());
        FACTORY_FROM_MEDIA_TYPE.put("file", new FileMetadataItemFactory());
    }

    /**
     * Creates a new {@link MetadataItem} from a JSON item. The implementation
     * is selected through {@code mediatype} JSON field.
     * 
     * @param item the item to create a {@link MetadataItem}
     * @return a new {@link MetadataItem}
     */
    public static MetadataItem fromJSON(JSONObject item) {
        // optString yields an empty string when the field is missing, which selects the generic
        // factory.
        String mediaType = item.optString("mediatype");
        return getTypedMetadataItemFactory(mediaType).fromJSON(item);
    }

    /**
     * Creates a new {@link MetadataItem} from a {@link Tuple} item. The
     * implementation is selected through media_type tuple field.
     * 
     * @param item the item to create a {@link MetadataItem}
     * @return a new {@link MetadataItem}
     */
    public static MetadataItem fromTuple(Tuple item) {
        // A null here, for an undefined column, also falls through to the generic factory.
        String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));
        return getTypedMetadataItemFactory(mediaType).fromTuple(item);
    }

    /**
     * Returns a {@link TypedMetadataItemFactory} that matches the passed
     * {@code mediaType}.
     * 
     * @param mediaType
     * @return {@link TypedMetadataItemFactory} that matches the passed
     *         {@code mediaType}
     */
    private static TypedMetadataItemFactory getTypedMetadataItemFactory(String mediaType) {

        // Null, empty or unrecognized media types get a new GenericMetadataItemFactory on every
        // call. The generic items it builds implement none of the picture, video or file
        // interfaces.
        TypedMetadataItemFactory typedMetadataItemFactory = null;

        if (StringUtil.isNotNullNorEmpty(mediaType)) {
            typedMetadataItemFactory = FACTORY_FROM_MEDIA_TYPE.get(mediaType);
        }

        if (typedMetadataItemFactory == null) {
            typedMetadataItemFactory = new GenericMetadataItemFactory();
        }

        return typedMetadataItemFactory;
    }

    /**
     * Factory for a specific type of {@link MetadataItem}.
     * 
     */
    private static interface TypedMetadataItemFactory {
        public MetadataItem fromJSON(JSONObject item);

        public MetadataItem fromTuple(Tuple item);
    }

    /**
     * Factory for {@link PictureMetadataItem}.
     * 
     */
    private static class PictureMetadataItemFactory implements TypedMetadataItemFactory {

        public MetadataItem fromJSON(JSONObject item) {
            return new PictureJSONMetadataItem(item);
        }

        public MetadataItem fromTuple(Tuple item) {
            return new PictureTupleMetadataItem(item);
        }
    }

    /**
     * Factory for {@link VideoMetadataItem}.
     * 
     */
    private static class VideoMetadataItemFactory implements TypedMetadataItemFactory {

        public MetadataItem fromJSON(JSONObject item) {
            return new VideoJSONMetadataItem(item);
        }

        public MetadataItem fromTuple(Tuple item) {
            return new VideoTupleMetadataItem(item);
        }
    }

    /**
     * Factory for {@link AudioMetadataItem}.
     * 
     */
    private static class AudioMetadataItemFactory implements TypedMetadataItemFactory {

        public MetadataItem fromJSON(JSONObject item) {
            return new AudioJSONMetadataItem(item);
        }

        public MetadataItem fromTuple(Tuple item) {
            return new AudioTupleMetadataItem(item);
        }
    }

    /**
     * Factory for {@link FileMetadataItem}.
     * 
     */
    private static class FileMetadataItemFactory implements TypedMetadataItemFactory {

        public MetadataItem fromJSON(JSONObject item) {
            return new FileJSONMetadataItem(item);
        }

        public MetadataItem fromTuple(Tuple item) {
            return new FileTupleMetadataItem(item);
        }
    }

    /**
     * Factory for generic {@link MetadataItem}.
     * 
     */
    private static class GenericMetadataItemFactory implements TypedMetadataItemFactory {

        public MetadataItem fromJSON(JSONObject item) {
            return new JSONMetadataItem(item);
        }

        public MetadataItem fromTuple(Tuple item) {
            return new TupleMetadataItem(item);
        }
    }
}
