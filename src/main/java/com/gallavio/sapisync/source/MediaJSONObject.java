/*
 * Turns one media item's JSON description into plain fields and nested objects. Both parsing
 * constructors end in the JSONObject form, which stores the server URL and then runs the parse
 * steps in a fixed sequence: scalar fields, the optional origin object, the thumbnails array, and
 * then the metadata, exif and exported maps. At top level only "id" is required, so a missing id
 * makes the constructor throw JSONException. A nested value of the wrong type in one of the
 * checked lookups does the same. The setters let callers change fields after parsing, and the
 * no-argument constructor leaves every field at its Java default.
 */
package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MediaJSONObject {

    private String id;
    private String name;
    private String url;
    private String playbackUrl;
    private String trasncodingStatus;
    private String playbackMimeType;
    private String serverUrl;
    private String mimetype;
    private String status;
    private String folder;
    private String mediaType;
    private String owner;
    private JSONOrigin jsonOrigin;
    private String etag;
    /**
     * These three maps stay null unless the matching key in the JSON holds an object, so callers
     * must check for null before reading them.
     */
    private Hashtable metadata; // String, String
    private Hashtable exifs; // String, String
    private Hashtable exports; // String, Long
    private Long creationDate;
    private Long modificationDate;
    private Long lastModifiedDate;
    private Long postingDate;
    private Long size;
    private boolean shared;
    private boolean favorite;

    /**
     * Holds JSONFileThumbnail elements; null when "thumbnails" is absent, an empty Vector when the
     * array is empty.
     */
    private Vector thumbnails; // JSONFileThumbnails


    public MediaJSONObject() {
    }

    /**
     * The text is parsed before anything is stored, so malformed JSON throws JSONException and
     * even serverUrl is never set.
     */
    public MediaJSONObject(String jOb, String serverUrl) throws JSONException {
        this(new JSONObject(jOb), serverUrl);
    }

    public MediaJSONObject(JSONObject jOb, String serverUrl) throws JSONException {
        this.serverUrl = serverUrl;

        parseJsonObject(jOb);
    }

    private void parseJsonObject(JSONObject jOb) throws JSONException {
        parseMainPart(jOb);
        parseOrigin(jOb);
        parseThumbnails(jOb);
        parseMetadata(jOb);
        parseExif(jOb);
        parseExported(jOb);
    }

    private void parseMainPart(JSONObject jOb) throws JSONException {
        // getString throws JSONException when "id" is missing, which aborts the whole constructor;
        // every other top-level key read here is optional.
        id = jOb.getString("id");
        name = jOb.optString("name");
        url = jOb.optString("url");
        // The explicit null default keeps playbackUrl and mimetype null when the key is missing.
        // The other string fields get the one-argument optString default instead.
        playbackUrl = jOb.optString("playbackurl",null);
        playbackMimeType = jOb.optString("playbackcontenttype");
        mimetype = jOb.optString("contenttype", null);
        etag = jOb.optString("etag");
        // optLong yields a primitive long that is autoboxed, so these date and size fields are
        // never null after parsing, even when their keys are absent.
        creationDate = jOb.optLong("creationdate");
        modificationDate = jOb.optLong("modificationdate");
        lastModifiedDate = jOb.optLong("date");
        // When "postingdate" is absent, the posting date falls back to the "date" value, e.g.
        // {"date":1000} gives postingDate 1000. A present but non-numeric postingdate throws from
        // getLong.
        if (jOb.has("postingdate")) {
            postingDate = jOb.getLong("postingdate");
        } else {
            postingDate = lastModifiedDate;
        }
        size = jOb.optLong("size");
        shared = jOb.optBoolean("shared", false);
        favorite = jOb.optBoolean("favorite", false);
        status = jOb.optString("status");
        folder = jOb.optString("folder");
        mediaType = jOb.optString("mediatype");
        owner = jOb.optString("userid");
        trasncodingStatus = jOb.optString("transcodingstatus");
    }

    private void parseOrigin(JSONObject jOb) throws JSONException {
        if (jOb.has("origin")) {
            // getJSONObject throws when "origin" exists but is not an object; when the key is
            // absent jsonOrigin stays null.
            jsonOrigin = new JSONOrigin(jOb.getJSONObject("origin"));
        }
    }

    private void parseThumbnails(JSONObject jOb) throws JSONException {
        if (jOb.has("thumbnails")) {
            // getJSONArray throws when "thumbnails" holds something other than an array.
            JSONArray thumbs = jOb.getJSONArray("thumbnails");
            if (thumbs != null) {
                thumbnails = new Vector();
                for (int i = 0; i < thumbs.length(); i++) {
                    // Each element must be an object, and JSONFileThumbnail requires "url", so one
                    // bad thumbnail aborts parsing of the whole item.
                    JSONObject thumb = thumbs.getJSONObject(i);
                    thumbnails.addElement(new JSONFileThumbnail(thumb));
                }
            }
        }
    }

    private void parseMetadata(JSONObject jOb) throws JSONException {
        // optJSONObject gives null both when the key is missing and when its value is not an
        // object, so in either case metadata stays null rather than empty.
        JSONObject meta = jOb.optJSONObject("metadata");
        if (meta != null) {
            metadata = new Hashtable();
            Enumeration e = meta.keys();
            while (e.hasMoreElements()) {
                String metaKey = (String)e.nextElement();
                // Each key is copied with its value read through getString, so the map keeps the
                // JSON keys unchanged.
                String metaValue = meta.getString(metaKey);
                metadata.put(metaKey, metaValue);
            }
        }
    }

    private void parseExif(JSONObject jOb) throws JSONException {
        JSONObject exif = jOb.optJSONObject("exif");
        if (exif != null) {
            exifs = new Hashtable();
            Enumeration e = exif.keys();
            while (e.hasMoreElements()) {
                String exifKey = (String)e.nextElement();
                String exifValue = exif.getString(exifKey);
                exifs.put(exifKey, exifValue);
            }
        }
    }

    private void parseExported(JSONObject jOb) throws JSONException {
        JSONObject exported = jOb.optJSONObject("exported");
        if (exported != null) {
            exports = new Hashtable();
            Enumeration e = exported.keys();
            while (e.hasMoreElements()) {
                String exportedKey = (String)e.nextElement();
                // Each entry must itself be an object holding "exporttime", e.g.
                // {"exported":{"x":{"exporttime":5}}} maps "x" to 5L; any other shape throws.
                long exportedTime = exported.getJSONObject(exportedKey).getLong("exporttime");
                exports.put(exportedKey, exportedTime);
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String value) {
        etag = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String value) {
        serverUrl = value;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String value) {
        mimetype = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        status = value;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String value) {
        folder = value;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String value) {
        mediaType = value;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String value) {
        owner = value;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationdate(Long value) {
        creationDate = value;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Long value) {
        modificationDate = value;
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long value) {
        lastModifiedDate = value;
    }

    public Long getPostingDate() {
        return postingDate;
    }

    public void setPostingDate(Long postingDate) {
        this.postingDate = postingDate;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long value) {
        size = value;
    }

    /**
     * The collection getters return the internal objects themselves, so changes a caller makes are
     * seen by this instance; each returns null when its key was absent.
     */
    public Vector getThumbnails() {
        return thumbnails;
    }

    public Hashtable getMetadata() {
        return metadata;
    }

    public Hashtable getExifs() {
        return exifs;
    }

    public Hashtable getExports() {
        return exports;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public String getTrasncodingStatus() {
        return trasncodingStatus;
    }

    public void setTrasncodingStatus(String trasncodingStatus) {
        this.trasncodingStatus = trasncodingStatus;
    }

    public String getPlaybackMimeType() {
        return playbackMimeType;
    }

    public void setPlaybackMimeType(String playbackMimeType) {
        this.playbackMimeType = playbackMimeType;
    }

    /**
     * Gives the origin's name, or null when no "origin" object was parsed.
     */
    public String getOrigin() {
        return jsonOrigin != null ? jsonOrigin.getName() : null;
    }

    public JSONOrigin getJsonOrigin() {
        return jsonOrigin;
    }

    public class JSONLabels {
        private final String guid; // Persistent unique identifier of a label
        private final String name;
        private final Long setId; // Version of the label
        private final String origin;

        /**
         * Initializes an instance of JSONLabels with the given content
         * {"labelid":"7","name":"Restaurant","setid":"1","origin":"omh"}
         * @param labels
         * @throws JSONException
         */
        public JSONLabels(JSONObject labels) throws JSONException {
            guid = labels.optString("labelid");
            name = labels.optString("name");
            // setId becomes -1 when "setid" is absent.
            setId = labels.optLong("setid", -1);
            origin = labels.optString("origin");
        }

        /**
         * @return The label's persistent unique identifier
         */
        public String getGuid() {
            return guid;
        }

        /**
         * @return The label's name
         */
        public String getName() {
            return name;
        }

        /**
         * @return The label version
         */
        public Long getSetId() {
            return setId;
        }

        /**
         * @return The label origin
         */
        public String getOrigin() {
            return origin;
        }
    }

    /**
     * Defines an object in charge of handling the thumbnails metadata
     */
    public class JSONFileThumbnail {
        private final String size;
        private final String url;
        private final String etag;
        /**
         * Height and width are 0 when the keys are missing, because optInt defaults to 0.
         */
        private final int h;
        private final int w;

        /**
         * Initializes an instance of JSONFileThumbnails with the given content
         * @param thumbnail
         * @throws JSONException
         */
        public JSONFileThumbnail(JSONObject thumbnail) throws JSONException {
            size = thumbnail.optString("size");
            // "url" is the only required thumbnail key; getString throws without it.
            url = thumbnail.getString("url");
            etag = thumbnail.optString("etag");
            h = thumbnail.optInt("h");
            w = thumbnail.optInt("w");
        }

        /**
         * @return The thumbnail size/id
         */
        public String getSize() {
            return size;
        }

        /**
         * @return The thumbnail download URL
         */
        public String getUrl() {
            return url;
        }

        /**
         * @return The thumbnail etag
         */
        public String getEtag() {
            return etag;
        }

        /**
         * @return The thumbnail height
         */
        public int getHeight() {
            return h;
        }

        /**
         * @return The thumbnail width
         */
        public int getWidth() {
            return w;
        }

        @Override
        public String toString() {
            return String.format("size= %s, url= %s, etag= %s, h= %d, w= %d", size, url, etag, h, w);
        }
    }

    /**
     * Defines an object in charge of handling the object's origin-related metadata
     */
    public class JSONOrigin {
        private final String name;
        private final String publisher;
        private final String album;
        private final String link;
        private final Long postingDate;
        private final Integer width;
        private final Integer height;
        private final Boolean tagged;
        private final String path;
        private final String emailSender;
        private final String emailSubject;

        /**
         * Every origin key is optional: strings take optString's default, and the boxed numeric
         * and boolean fields get 0 or false, so none of them is null.
         */
        public JSONOrigin(JSONObject origin) throws JSONException {
            name = origin.optString("name");
            publisher = origin.optString("publishername");
            album = origin.optString("albumname");
            link = origin.optString("link");
            postingDate = origin.optLong("postingdate");
            width = origin.optInt("width");
            height = origin.optInt("height");
            tagged = origin.optBoolean("tagged");
            path = origin.optString("path");
            emailSender = origin.optString("emailsender");
            emailSubject = origin.optString("emailsubject");
        }

        public String getName() {
            return name;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getAlbum() {
            return album;
        }

        public String getLink() {
            return link;
        }

        public Long getPostingDate() {
            return postingDate;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        public Boolean getTagged() {
            return tagged;
        }

        public String getPath() {
            return path;
        }

        public String getEmailSender() {
            return emailSender;
        }

        public String getEmailSubject() {
            return emailSubject;
        }

    }
}
