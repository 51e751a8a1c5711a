/*
 * File entry extending BaseMetadata with name, url, folder id and last modification date, mapped
 * from JSON keys name, url, folder and modificationdate. Equality and hashing rest only on the
 * inherited id, so two parsed copies of one file compare equal.
 */
package sapi.models.metadata;

import com.google.gson.annotations.SerializedName;

public class FileMetadata extends BaseMetadata {

    @SerializedName("name")
    private String fileName;

    private String url;

    @SerializedName("folder")
    private long folderId;

    @SerializedName("modificationdate")
    private long lastModificationDate;


    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getLastModificationDate() {
        return lastModificationDate;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = false;

        if ((o != null)) {

            if(o == this){
                result = true;
            }
            else if(o instanceof FileMetadata){

                FileMetadata other = (FileMetadata) o;
                // A null id never matches, so two objects with null ids are equal only when they
                // are the same instance; equal non-null ids match whatever the other fields hold.
                result = getId() != null && getId().equals(other.getId());
            }

        }

        return result;

    }

    @Override
    public int hashCode() {

        // A null id falls back to the identity hash, which keeps hashCode consistent with equals
        // treating null-id objects as equal only to themselves.
        return getId() == null ? super.hashCode() : getId().hashCode();
    }
}
