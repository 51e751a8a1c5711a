/*
 * One phone entry: its type under key t and number under v.
 */
package sapi.models.contact;

import com.google.gson.annotations.SerializedName;

public class PhoneMetadata {

    @SerializedName("t")
    public String type;

    @SerializedName("v")
    public String number;
}
