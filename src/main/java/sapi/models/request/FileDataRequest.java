/*
 * Upload description with file name, size and target folder id, serialized under keys name, size
 * and folderid; all three are set by the constructor.
 */
package sapi.models.request;

import com.google.gson.annotations.SerializedName;

public class FileDataRequest {

    @SerializedName("name")
    String name;

    @SerializedName("size")
    long size;

    @SerializedName("folderid")
    long folderId;

    public FileDataRequest(String name, long size, long folderId) {
        this.name = name;
        this.size = size;
        this.folderId = folderId;
    }
}
