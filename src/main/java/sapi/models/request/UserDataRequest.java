/*
 * User profile record with first and last name, email and a photo flag, readable through getters;
 * the JSON keys match the field names.
 */
package sapi.models.request;

@SuppressWarnings("unused")
public class UserDataRequest {

    private String firstname;
    private String lastname;
    private String useremail;
    private boolean photo;

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getUseremail() {
        return useremail;
    }

    public boolean isPhoto() {
        return photo;
    }
}
