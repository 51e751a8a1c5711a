/*
 * Reply to adding or updating a contact: success text, the contact's id, and an ErrorResponse
 * behind a getter and setter.
 */
package sapi.models.contact.response;

import sapi.models.ErrorResponse;

public class AddOrUpdateContactResponse {

    private ErrorResponse error;
    public String success;
    public String id;

    public ErrorResponse getError() {
        return error;
    }

    public void setError(ErrorResponse error) {
        this.error = error;
    }
}
