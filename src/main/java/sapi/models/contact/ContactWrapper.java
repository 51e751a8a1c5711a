/*
 * Wraps a contact list under the JSON key contacts together with an ErrorResponse; the constructor
 * fills only the list and leaves error null.
 */
package sapi.models.contact;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import sapi.models.ErrorResponse;

public class ContactWrapper {


    @SerializedName("contacts")
    public List<ContactMetadata> contactMetadataList;

    public ErrorResponse error;

    public ContactWrapper(List<ContactMetadata> contactMetadataList) {
        this.contactMetadataList = contactMetadataList;
    }
}
