/*
 * Translates between ViewType values, passed as ordinals, and the media-type strings "picture",
 * "video", "file" and "audio". It uses two fixed lookup maps filled once at class load.
 */
package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewTypes maps view type to media types and vice versa.
 * 
 */
public class ViewTypes {
    /**
     * Keyed by enum ordinal, so reordering the ViewType constants changes which int maps to which
     * string; as declared, 1 maps to "video".
     */
    private static final Map<Integer, String> VIEW_TYPE_TO_MEDIA_TYPE = new HashMap<Integer, String>();
    private static final Map<String, ViewType> MEDIA_TYPE_TO_VIEW_TYPE;

    static {
        VIEW_TYPE_TO_MEDIA_TYPE.put(ViewType.PICTURE.ordinal(), "picture");
        VIEW_TYPE_TO_MEDIA_TYPE.put(ViewType.VIDEO.ordinal(), "video");
        VIEW_TYPE_TO_MEDIA_TYPE.put(ViewType.FILE.ordinal(), "file");
        VIEW_TYPE_TO_MEDIA_TYPE.put(ViewType.AUDIO.ordinal(), "audio");

        MEDIA_TYPE_TO_VIEW_TYPE = new HashMap<String, ViewType>();
        MEDIA_TYPE_TO_VIEW_TYPE.put("picture", ViewType.PICTURE);
        MEDIA_TYPE_TO_VIEW_TYPE.put("video", ViewType.VIDEO);
        MEDIA_TYPE_TO_VIEW_TYPE.put("file", ViewType.FILE);
        MEDIA_TYPE_TO_VIEW_TYPE.put("audio", ViewType.AUDIO);
    }

    public static enum ViewType {
        PICTURE,
        VIDEO,
        FILE,
        AUDIO
    }

    /**
     * An int with no entry returns null, as does getViewType for an unknown or null string.
     */
    public static String getMediaType(int viewType) {
        return VIEW_TYPE_TO_MEDIA_TYPE.get(viewType);
    }

    public static ViewType getViewType(String mediaType) {
        return MEDIA_TYPE_TO_VIEW_TYPE.get(mediaType);
    }

}
