/*
 * Gson-mapped holder for a login reply, carrying the session id and validation key read from the
 * JSON fields jsessionid and validationkey, with a getter and setter for each.
 */
package sapi.models;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("jsessionid")
    private String jsessionid;

    @SerializedName("validationkey")
    private String validationkey;

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public void setValidationkey(String validationkey) {
        this.validationkey = validationkey;
    }

    public String getJsessionid() {
        return jsessionid;
    }

    public String getValidationkey() {
        return validationkey;
    }
}
