/*
 * Request body that Gson turns into JSON: callers fill the code, device id and platform through
 * the setters, and each field goes out under its SerializedName key.
 */
package sapi.models.credential;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of credential/accountkit?action=validate, and the Account Kit part of an ExtendedInfo.
 */
@SuppressWarnings("unused")
public class AccountKitValidateRequest {

    /**
     * The Account Kit code the server is asked to validate.
     */
    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("deviceid")
    @Expose
    private String deviceid;

    @SerializedName("platform")
    @Expose
    private String platform;

    public void setCode(String code) {
        this.code = code;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
