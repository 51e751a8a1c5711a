package sapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "error" object of a SAPI reply: a code such as "CRD-1002" or an HTTP status, a message, the
 * parameters it concerns (objects with a "param" key) and optional data (e.g. a session id).
 */
public class ErrorResponse {

    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    @SerializedName("cause")
    private String cause;

    @SerializedName("parameters")
    private List<Object> parameters;

    @SerializedName("data")
    private String data;

    /** Set from the X-device-status header of a failed login; not part of the JSON. */
    private transient boolean deviceLinked;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The parameters the error concerns; an empty list when the reply named none.
     */
    public List<Object> getParameters() {
        return parameters != null ? parameters : java.util.Collections.emptyList();
    }

    public String getData() {
        return data;
    }

    public void setDeviceLinked(boolean deviceLinked) {
        this.deviceLinked = deviceLinked;
    }
}
