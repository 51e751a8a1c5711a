/*
 * Content kinds, each paired with the lowercase name getName returns, such as picture for PICTURE.
 */
package sapi.models.metadata;

public enum MetadataType {

    AUDIO("audio"),
    FILE("file"),
    PICTURE("picture"),
    VIDEO("video"),
    CONTACT("contact");

    private String mName;

    MetadataType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
