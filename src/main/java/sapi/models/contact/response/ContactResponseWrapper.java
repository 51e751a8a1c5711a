/*
 * Holds the list of per-contact results under the key responses.
 */
package sapi.models.contact.response;

import java.util.List;

public class ContactResponseWrapper {
    public List<ContactResponse> responses;
}
