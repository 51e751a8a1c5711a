/*
 * Request body for validating a Facebook token, filled through setters and serialized by Gson; it
 * shares the deviceid and platform keys with the Account Kit body and adds the token and a nested
 * extended info object.
 */
package sapi.models.credential;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of credential/facebook?action=validate.
 */
@SuppressWarnings("unused")
public class FacebookValidateRequest {

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("deviceid")
    @Expose
    private String deviceid;

    @SerializedName("platform")
    @Expose
    private String platform;

    /**
     * The Java field is extendedInfo, but the JSON key is the all-lowercase extendedinfo.
     */
    @SerializedName("extendedinfo")
    @Expose
    private ExtendedInfo extendedInfo;

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setExtendedInfo(ExtendedInfo extendedInfo) {
        this.extendedInfo = extendedInfo;
    }
}
