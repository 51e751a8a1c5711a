package com.gallavio.client.entity;

/**
 * The server's answer to saving a media set: the landing page URL where the set can be seen and
 * the set id. Either may be null when the server left it out.
 */
public class MediaSetLandingPageResponse {

    private final String url;
    private final String setId;

    public MediaSetLandingPageResponse(String url, String setId) {
        this.url = url;
        this.setId = setId;
    }

    /** The landing page URL. */
    public String getUrl() {
        return url;
    }

    /** The id of the saved set. */
    public String getSetId() {
        return setId;
    }
}
