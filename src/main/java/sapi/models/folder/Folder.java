/*
 * Read-only folder record filled by Gson: id, name, magic flag, device name (JSON key devicename),
 * status and a date held as a long; there are no setters, so the values come from the parsed
 * reply.
 */
package sapi.models.folder;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Folder {

    private long id;
    private String name;
    private boolean magic;
    @SerializedName("devicename")
    private String deviceName;
    private String status;
    private long date;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isMagic() {
        return magic;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStatus() {
        return status;
    }

    public long getDate() {
        return date;
    }
}
