package sapi.models.credential;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Tokens the server returns for a validated social credential. Callers turn this object back into
 * JSON with Gson and read the same keys.
 */
@SuppressWarnings("unused")
public class OauthTokens {

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

    @SerializedName("expires_in")
    @Expose
    private String expiresIn;
}
