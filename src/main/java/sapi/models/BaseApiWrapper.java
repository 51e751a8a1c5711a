package sapi.models;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every SAPI reply: the payload under "data" and, on failure, the error under
 * "error".
 */
public class BaseApiWrapper<T> {

    @SerializedName("data")
    private T data;

    @SerializedName("error")
    private ErrorResponse error;

    public BaseApiWrapper(T data, ErrorResponse error) {
        this.data = data;
        this.error = error;
    }

    /**
     * The payload, or null when the reply carried none.
     */
    public T getData() {
        return data;
    }

    /**
     * The error of the reply, or null when there was none.
     */
    public ErrorResponse getError() {
        return error;
    }

    /**
     * True when the reply carries an error.
     */
    public boolean isErrorResponse() {
        return error != null;
    }
}
