/*
 * Groups one ChangesArray per content kind (picture, file, audio, video, contact), so a caller
 * reads each kind's new, updated and deleted ids through its getter; with no SerializedName, the
 * field names are the JSON keys.
 */
package sapi.models.changes;

public class ChangesWrapper {

    private ChangesArray picture;
    private ChangesArray file;
    private ChangesArray audio;
    private ChangesArray video;
    private ChangesArray contact;

    public ChangesArray getPicture() {
        return picture;
    }

    public ChangesArray getFile() {
        return file;
    }

    public ChangesArray getAudio() {
        return audio;
    }

    public ChangesArray getVideo() {
        return video;
    }

    public ChangesArray getContact() {
        return contact;
    }
}
