/*
 * Registration reply holding a success string and an ErrorResponse, both public and set through
 * the constructor.
 */
package sapi.models;

public class RegisterGCMResponse {
    public String success;
    public ErrorResponse error;

    public RegisterGCMResponse(String success, ErrorResponse error) {
        this.success = success;
        this.error = error;
    }
}
