/*
 * Extra credential data pairing an AccountKitValidateRequest under accountkit with a session id
 * under sessionid, each with a getter and setter.
 */
package sapi.models.credential;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ExtendedInfo {

    /**
     * Expose only takes effect when Gson is built with excludeFieldsWithoutExposeAnnotation; then
     * these two fields are the ones written and read.
     */
    @SerializedName("accountkit")
    @Expose
    private AccountKitValidateRequest accountkit;

    @SerializedName("sessionid")
    @Expose
    private String sessionid;

    public AccountKitValidateRequest getAccountkit() {
        return accountkit;
    }

    public void setAccountkit(final AccountKitValidateRequest accountkit) {
        this.accountkit = accountkit;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(final String sessionid) {
        this.sessionid = sessionid;
    }
}
