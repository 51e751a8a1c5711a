/*
 * Per-contact result with success, id and error, all plain strings.
 */
package sapi.models.contact.response;

public class ContactResponse {

    public String success;
    public String id;
    public String error;
}
