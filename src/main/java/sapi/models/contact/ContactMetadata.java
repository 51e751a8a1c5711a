/*
 * A contact's id and name parts plus its phone list, read from the JSON key phone.
 */
package sapi.models.contact;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactMetadata {

    public String id;
    public String firstname;
    public String middlename;
    public String lastname;

    @SerializedName("phone")
    public List<PhoneMetadata> phones;
}
