package sapi.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the direct upload call: the id the server gave the file, or an error.
 */
public class UploadedFileResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("error")
    private ErrorResponse error;

    public String getId() {
        return id;
    }

    public ErrorResponse getError() {
        return error;
    }
}
